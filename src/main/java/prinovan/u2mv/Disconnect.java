/*
 * A ConnectionFault subtype carrying one boolean flag, read through isServer; the flag is false
 * unless the boolean constructor sets it, and the no-argument form passes no message.
 */
package prinovan.u2mv;

public class Disconnect extends ConnectionFault {
  private final boolean isServer;
  public Disconnect() {
    isServer = false;
  }
  public Disconnect(boolean isServer) {
    super(isServer ? "Client disconnect" : "Unexpected server disconnect");
    this.isServer = isServer;
  }
  public Disconnect(String msg) {
    super(msg);
    isServer = false;
  }
  public boolean isServer() {
    return isServer;
  }
}
