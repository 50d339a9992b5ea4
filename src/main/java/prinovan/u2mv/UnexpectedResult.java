package prinovan.u2mv;

import prinovan.u2mv.result.Result;

/** An unexpected result has arrived from the server. */
public class UnexpectedResult extends ConnectionFault {
	/**
	 * Keeps the offending result so callers can inspect what arrived.
	 */
	private Result result;

	public UnexpectedResult(String s, Result result) {
		super(s);
		this.result = result;
	}

	public Result getResult() {return result;}
}
