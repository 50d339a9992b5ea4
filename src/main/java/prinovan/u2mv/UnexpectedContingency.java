package prinovan.u2mv;

/** An unexpected contingency is encountered - a contingency receieved when neither the receiving code not the via-wire protocol has
* provisions to deal with it. */
public class UnexpectedContingency extends ConnectionFault {
	/**
	 * Only the contingency's full message is kept, not the contingency itself.
	 */
	public UnexpectedContingency(Contingency cause) {
		super(cause.getFullMessage());
	}
}
