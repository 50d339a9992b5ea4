/*
 * A ConnectionFault subtype that adds nothing of its own and passes its message straight to the
 * parent.
 */
package prinovan.u2mv;

public class ConnectionTimeout extends ConnectionFault {
  public ConnectionTimeout(String msg) {
    super(msg);
  }
}
