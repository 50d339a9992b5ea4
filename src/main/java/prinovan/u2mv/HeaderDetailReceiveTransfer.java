/*
 * Receives a header plus detail rows from the server. startTransfer reads a six-field start
 * packet, takes the row count and flow limit from its attributes, builds one parser for the header
 * and one for the detail, reads the next data packet as the header map, and wraps everything in a
 * HeaderDetailResult around an empty detail list. That same list goes to MultiRowReceiveTransfer
 * as its row list, with the detail parser, for the rows that follow.
 */
package prinovan.u2mv;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import prinovan.u2mv.result.HeaderDetailResult;
import prinovan.util.Convert;
import prinovan.util.DynamicList;

class HeaderDetailReceiveTransfer extends MultiRowReceiveTransfer<HeaderDetailResult> {
  final PacketParser headerParser;

  HeaderDetailReceiveTransfer(ConnectionMechanism connector,
                              String transferClass,
                              PacketParser headerParser,
                              PacketParser detailParser,                              
                              HeaderDetailResult result,
                              List<Map<String, Object>> rowList,
                              int flowLimit) {
    super(connector, transferClass, detailParser, result, rowList, flowLimit);
    this.headerParser = headerParser;
  }

  /**
   * The initial packet from the server holds 6 fields:
   *  1 - Name of this operation
   *  2 - Attributes: row count and flow control setting
   *  3 - Header Field List
   *  4 - Header Sub-Field List
   *  5 - Detail Field List
   *  6 - Detail Sub-Field List
   * 
   * It is followed by a data packet holding the header values.
   */
  static HeaderDetailReceiveTransfer startTransfer(ConnectionMechanism connector, IncomingPacket packet) {
    // getFields pads absent fields with empty arrays, so a short start packet yields empty lists
    // rather than an index error.
    Object[] fields = packet.getFields(6);
    String transferClass = new String((byte[])fields[0]);
    byte[] attributeBytes = (byte[])fields[1];
    byte[] fieldNameBytes = (byte[])fields[2];
    byte[] subNameBytes = (byte[])fields[3];
    DynamicList<String> attributes = connector.parseValues(attributeBytes);
    // Attribute value 0 is the row count and value 1 the flow limit, matching the order the send
    // side writes them.
    int rowCount = Convert.intValue(attributes.get(0));
    int flowLimit = Convert.intValue(attributes.get(1));
    PacketParser headerParser = new PacketParser(fieldNameBytes, subNameBytes);
    
    // The header must arrive before any detail row; an 'F' packet here means it is absent and the
    // transfer fails.
    packet = connector.receiveDataPacket();
    if (packet.type() == 'F') {
      throw new ConnectionFault("Header data missing from header/detail download");
    }
    Map<String, Object> header = headerParser.toHash(packet);
    
    fieldNameBytes = (byte[])fields[4];
    subNameBytes = (byte[])fields[5];
    PacketParser detailParser = new PacketParser(fieldNameBytes, subNameBytes);
    // rowCount only presizes the list; the list starts empty and is shared by the result and the
    // transfer, so rows the transfer adds appear in the result.
    ArrayList<Map<String, Object>> detailList = new ArrayList<Map<String, Object>>(rowCount);
    
    ResultFieldSet headerFields = headerParser.fieldSet();
    ResultFieldSet detailFields = detailParser.fieldSet();
    HeaderDetailResult result = new HeaderDetailResult(transferClass, header, detailList, headerFields, detailFields, rowCount);

    return new HeaderDetailReceiveTransfer(connector, transferClass, 
        headerParser, detailParser, result, detailList, flowLimit);
  }

  @Override
  String transferName() {
    return "HDRDET";
  }
}
