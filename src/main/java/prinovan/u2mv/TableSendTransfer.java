/*
 * Sends a table of maps. sendTable first turns each row into a buffer with one MapExtractor, then
 * sends a '3' header packet, the row buffers and an end-of-file named "TABLE", in that order.
 */
package prinovan.u2mv;

import java.util.List;
import java.util.Map;

class TableSendTransfer extends MultiRowSendTransfer {

  TableSendTransfer(ConnectionMechanism connector, String transferClass, FieldSet fieldSet, int rowCount, int flowLimit) {
    this(connector, transferClass, new MapExtractor(ConnectionMechanism.AM, fieldSet), rowCount, flowLimit);
  }

  TableSendTransfer(ConnectionMechanism connector, String transferClass, MapExtractor extractor, int rowCount, int flowLimit) {
    super(connector, transferClass, extractor, rowCount, flowLimit);
  }

  /**
   * Row count is always written; the flow limit follows, one level down, only when flow control
   * exists, and the receiver reads them in that order.
   */
  void startTransfer() {
    final ByteBuffer attributes = new ByteBuffer(5);
    attributes.put(rowCount);
    if (flowControl != null) {
      attributes.put(ConnectionMechanism.VM);
      attributes.put(flowControl.flowLimit);
    }

    // When called from sendTable, every row has already gone through the extractor before its
    // field buffers are read here.
    final Object[] header = { transferClass, attributes, extractor.fieldBuffer(), extractor.subFieldBuffer() };
    connector.sendPacket(new OutgoingPacket('3', header));
  }

  static void sendTable(ConnectionMechanism connector, String transferClass, List<Map<String, Object>> table, int flowLimit) {
    // Created without a field set; it sees each row during extraction, before the header that
    // carries its field buffers is built.
    final MapExtractor extractor = new MapExtractor(ConnectionMechanism.AM);
    final int rowCount = table.size();
    final ByteBuffer[] rowData = new ByteBuffer[rowCount];

    // An empty table gives row count 0 and no row buffers, but the header and the end-of-file are
    // still sent.
    for (int n = 0; n < rowCount; n++) {
      rowData[n] = extractor.extractMap(table.get(n));
    }

    final TableSendTransfer transfer = new TableSendTransfer(connector, transferClass, extractor, rowCount, flowLimit);
    transfer.startTransfer();
    transfer.sendRows(rowData);
    transfer.connector.sendEOF(transfer.transferName());
  }

  @Override
  String transferName() {
    return "TABLE";
  }
}
