package prinovan.u2mv.result;

import prinovan.util.TransferProcessFactory;

/**
 * Creates ResultHandlers for transfers.
 */
public interface ResultHandlerFactory extends TransferProcessFactory
{
	/**
	 * Return a new result handler.
	 *
	 * @param transferClass the transfer class for which this handler is to be created.
	 * @return a new result handler.
	 */
	ResultHandler createHandler(String transferClass);
}
