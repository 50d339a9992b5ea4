/*
 * Starts receiving a table from a header packet by reading the transfer class, row count, flow
 * limit and field layouts. It creates one empty row list and passes that same list object to both
 * the TableResult and the multi-row receiver superclass.
 */
package prinovan.u2mv;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import prinovan.u2mv.result.TableResult;
import prinovan.util.Convert;
import prinovan.util.DynamicList;

class TableReceiveTransfer extends MultiRowReceiveTransfer<TableResult> {

  TableReceiveTransfer(ConnectionMechanism connector, String transferClass, PacketParser rowParser, TableResult result,
      List<Map<String, Object>> rowList, int flowLimit) {
    super(connector, transferClass, rowParser, result, rowList, flowLimit);
  }

  static TableReceiveTransfer startTransfer(ConnectionMechanism connector, IncomingPacket packet) {
    // The four byte fields arrive in the order TableSendTransfer writes its header: class,
    // attributes, field names, sub-field names.
    Object[] fields = packet.getFields(4);
    final String transferClass = new String((byte[]) fields[0]);
    byte[] attributeBytes = (byte[]) fields[1];
    byte[] fieldNameBytes = (byte[]) fields[2];
    byte[] subNameBytes = (byte[]) fields[3];

    DynamicList<String> attributes = connector.parseValues(attributeBytes);
    // Attribute 0 is the announced row count and attribute 1 the flow limit.
    final int rowCount = Convert.intValue(attributes.get(0));
    final int flowLimit = Convert.intValue(attributes.get(1));

    PacketParser rowParser = new PacketParser(fieldNameBytes, subNameBytes);
    ArrayList<Map<String, Object>> rowList = new ArrayList<Map<String, Object>>();
    // The result gets the row parser's field set and the announced row count, which is fixed
    // before any row arrives.
    TableResult result = new TableResult(transferClass, rowList, rowParser.fieldSet(), rowCount);

    return new TableReceiveTransfer(connector, transferClass, rowParser, result, rowList, flowLimit);
  }

  @Override
  String transferName() {
    return "TABLE";
  }
}
