/*
 * Unchecked exception used throughout this package for failures while creating, opening or
 * configuring connections and the pool.
 */
package prinovan.u2mv;

public class ConnectionFault extends RuntimeException {
    
    public ConnectionFault() {
        super();
    }
    
    public ConnectionFault(String s) {
        super(s);
    }
    
    public ConnectionFault(String s, Throwable cause) {
        super(s, cause);
    }
    
    public ConnectionFault(Throwable cause) {
        super(cause);
    }
    
}
