package prinovan.u2mv.result;

/**
 * A transfer result data handler.
 * <p>
 * Used to supply a generic or custom result handler to handle each individual result set of a transfer.
 */
public abstract class ResultHandler
{
	public void startTransfer(Result parentResult)
	{
		// Delegates to the deprecated hook so handlers that override only startDownload still run.
		startDownload(parentResult);
	}

	@Deprecated
	public void startDownload(Result parentResult)
	{
	}

	/**
	 * Handle each individual result during the transfer.
	 *
	 * @param result the Result to handle.
	 */
	public abstract void storeResult(Result result);

	public void endTransfer()
	{
		endDownload();
	}

	@Deprecated
	public void endDownload()
	{
	}

	public ResultHandler getNestedHandler()
	{
		// Null means no nested handler.
		return null;
	}
}
