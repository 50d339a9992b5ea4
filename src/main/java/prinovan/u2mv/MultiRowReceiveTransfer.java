package prinovan.u2mv;

import java.util.List;
import java.util.Map;

import prinovan.u2mv.result.MultiRowResult;
import prinovan.u2mv.result.ResultHandler;
import prinovan.u2mv.result.RowResult;

/**
 * @class MultiRowReceiveTransfer
 * 
 * This class describes and encapsulates a connection transfer that receives
 * multiple rows of results from the server.
 */
abstract class MultiRowReceiveTransfer<T extends MultiRowResult> extends Transfer {
    final PacketParser rowParser;
    final T result;
    final List<Map<String, Object>> rowList;
	
	MultiRowReceiveTransfer(ConnectionMechanism connector, String transferClass,
			PacketParser rowParser, T result, List<Map<String, Object>> rowList, int flowLimit) {
		super(connector, transferClass, TransferType.RECEIVE, flowLimit);
		this.rowParser = rowParser;
		this.result = result;
		this.rowList = rowList;
	}
	
	/**
	 * Will issue the appropriate calls to receive all of the rows being
	 * transferred and add them to the list of rows provided by the caller.
	 */
	void getRows() {
		IncomingPacket packet;
		
		// Packets are read until one of type 'F', which ends the transfer and is never added as a
		// row. Flow is regulated after every row.
		for (packet = connector.receiveDataPacket(); packet.type() != 'F'; packet = connector.receiveDataPacket()) {
			rowList.add(connector.parsePacket(rowParser, packet));
			connector.regulateFlow(flowControl);
		}
	}
	
	/**
	 * Will issue the appropriate calls to receive all of the rows being
	 * transferred and pass them to the handler provided by the caller, to
	 * store as rows in the provided result.
	 */
	void getRows(ResultHandler handler) 
	{
		IncomingPacket packet;
		
		// startTransfer comes before the first row and endTransfer after the 'F' packet, so the
		// handler sees every row between the two calls.
		handler.startTransfer(result);
		
		for (packet = connector.receiveDataPacket(); packet.type() != 'F'; packet = connector.receiveDataPacket()) {
			RowResult row = new RowResult(transferClass, connector.parsePacket(rowParser, packet), rowParser.fieldSet());
			handler.storeResult(row);
			connector.regulateFlow(flowControl);
		}
		
		handler.endTransfer();
	}
	
	/**
	 * Will return a single row from the result set and null if no more data is
	 * available.
	 */
	RowResult getRow()
	{
		// Reads exactly one packet per call. A null return means the 'F' packet has been consumed.
		IncomingPacket packet = connector.receiveDataPacket();
		
		if (packet.type() == 'F')
			return null;
		
		return new RowResult(transferClass, connector.parsePacket(rowParser, packet), rowParser.fieldSet());
	}
}
