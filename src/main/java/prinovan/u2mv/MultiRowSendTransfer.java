package prinovan.u2mv;

import java.util.List;
import java.util.Map;

/**
 * @class MultiRowSendTransfer
 * 
 * This class describes and encapsulates a connection transfer that sends
 * multiple rows of data to the server.
 */
abstract class MultiRowSendTransfer extends Transfer {
	final MapExtractor extractor;
	final int rowCount;

	MultiRowSendTransfer(ConnectionMechanism connector, String transferClass, MapExtractor extractor, int rowCount, int flowLimit) {
		super(connector, transferClass, TransferType.SEND, flowLimit);
		this.extractor = extractor;
		this.rowCount = rowCount;
	}
	
	/**
	 * Will issue a series of calls on the connection to transmit a set of rows
	 * of the table to the server.
	 * @param rowData		an array of serialized rows to be sent.
	 */
	void sendRows(ByteBuffer[] rowData) {
		// Sends rowData[0] to rowData[rowCount - 1] in order, each as its own '5' packet. The
		// array must hold at least rowCount entries.
		for (int n = 0; n < rowCount; n++)
			connector.sendPacket(new OutgoingPacket('5', rowData[n]));
	}
	
	void sendRow(Map<String, Object> row)
	{
		// This extends the shared extractor's field set, so fields first seen in this row appear
		// in later field lists.
		connector.sendPacket(new OutgoingPacket('5', extractor.extractMap(row)));
	}

	/**
	 * Will issue a call on the connector signalling that the row data
	 * transfer is complete.
	 */
	void sendEOF()
	{
		connector.sendEOF(transferName());
	}
	
	/**
	 * Will construct a serialized form of the provided list of rows of data to
	 * be sent to the server.
	 * @param table				a list of field-to-value maps
	 * 							encapsulating the rows of data to be
	 * 							sent.
	 */
	static
	MapExtractor parseRows(List<Map<String, Object>> table)
	{
		// Extracting every row makes the returned extractor's field set cover the keys and nested
		// structure of all rows, with 0xfe between top-level fields.
		MapExtractor extractor = new MapExtractor(ConnectionMechanism.AM);
		
		int rowCount = table.size();
		
		ByteBuffer[] rowData = new ByteBuffer[rowCount];
		
		for (int n = 0; n < rowCount; n++)
			rowData[n] = extractor.extractMap(table.get(n));
		
		return extractor;
	}
}
