package prinovan.u2mv.result;

/**
 * OKResult is a data class for storing the result of a successful u2mv request.
 */
public class OKResult extends BasicResult
{
    /**
     * Create a new OKResult.
     *
     * @param code the invocation return code.
     * @param message a verification message.
     */
    public OKResult(String code, String message)
    {
        // Code and message go to BasicResult unchanged.
        super(code, message);
    }
}
