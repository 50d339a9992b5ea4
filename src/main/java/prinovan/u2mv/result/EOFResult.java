package prinovan.u2mv.result;

/** Indicates that no more data is available for a command execution or to return for a query.
 */
public class EOFResult extends BasicResult
{
  /** Initialize the object.
   * @param code System-readable value describing the reason for the result.
   * @param message Human-readable message about the reason for the result.
   */
  public EOFResult(String code, String message)
  {
    // BasicResult stores the code and message; this type adds no fields.
    super(code, message);
  }
}
