package prinovan.u2mv;

/**
 * A contingency reported by the server: a planned, non-fatal outcome of a request. It is checked,
 * so every request method declares it, and the connection stays usable after it.
 */
public class Contingency extends Exception {

	private final String code;

	public Contingency(String code, String message) {
		super(message);
		this.code = code;
	}

	public String getFullMessage() {
		// Formatted as "(code) message", as ServerError does.
		return "(" + code + ") " + getMessage();
	}
}
