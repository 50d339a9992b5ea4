package prinovan.u2mv.result;

/**
 * A Result produced by a transfer, named by its transfer class.
 */
public abstract class TransferResult extends Result
{
	/** The name of the class that generated the result set. */
	protected final String transferClass;

	/**
	 * Create a new TransferResult.
	 */
	TransferResult(String transferClass)
	{
		// Set once and never changed; derived results such as row views and sub-tables are built
		// with this same name.
		this.transferClass = transferClass;
	}

	/**
	 * Return the name of the class that generated the result set.
	 * @return the name of the class that generated the result set.
	 */
	public String transferClass()
	{
		return transferClass;
	}
}
