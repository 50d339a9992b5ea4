/*
 * Sends a header plus detail rows to the server, mirroring the receive side. startTransfer sends a
 * '4' packet holding the transfer class, the attributes and the header and detail field and
 * sub-field lists, then a '5' packet with the header values. sendHeaderDetail drives the whole
 * exchange: start, rows through MultiRowSendTransfer, then EOF.
 */
package prinovan.u2mv;

import java.util.List;
import java.util.Map;

class HeaderDetailSendTransfer extends MultiRowSendTransfer {
  final MapExtractor headExtractor;
  
  HeaderDetailSendTransfer(ConnectionMechanism connector,
                           String transferClass,
                           Map<String, Object> header,
                           FieldSet detailFieldSet,
                           int detailCount, 
                           int flowLimit) {
    this(connector, transferClass, new MapExtractor(ConnectionMechanism.AM, header),
        new MapExtractor(ConnectionMechanism.AM, detailFieldSet), detailCount, flowLimit);
  }
  
  HeaderDetailSendTransfer(ConnectionMechanism connector,
                                  String transferClass,
                                  MapExtractor headExtractor,
                                  MapExtractor detailExtractor,
                                  int detailCount, 
                                  int flowLimit) {
    super(connector, transferClass, detailExtractor, detailCount, flowLimit);
    this.headExtractor = headExtractor;
  }  
  
  void startTransfer() {
    // Attributes hold the row count and, only when flow control is on, a VM mark followed by the
    // flow limit, read back as values 0 and 1 on the receiving side.
    ByteBuffer attributes = new ByteBuffer(5);
    attributes.put(rowCount);
    if (flowControl != null) {
      attributes.put(ConnectionMechanism.VM);
      attributes.put(flowControl.flowLimit);
    }
    
    // Field order here is the order HeaderDetailReceiveTransfer.startTransfer reads.
    Object[] fields = new Object[6];
    fields[0] = transferClass;
    fields[1] = attributes;
    fields[2] = headExtractor.fieldBuffer();
    fields[3] = headExtractor.subFieldBuffer();
    fields[4] = extractor.fieldBuffer();
    fields[5] = extractor.subFieldBuffer();

    connector.sendPacket(new OutgoingPacket('4', fields)); 
    connector.sendPacket(new OutgoingPacket('5', headExtractor.dataValues())); 
  }

  static void sendHeaderDetail(ConnectionMechanism connector,
                               String transferClass, 
                               Map<String, Object> header,
                               List<Map<String, Object>> detail,
                               int flowControl) {
    MapExtractor headExtractor = new MapExtractor(ConnectionMechanism.AM, header);
    MapExtractor detailExtractor = new MapExtractor(ConnectionMechanism.AM);
    
    // A null detail list is treated as zero rows, so only the start and header packets and EOF are
    // sent.
    int detailCount = (detail != null) ? detail.size() : 0;
    ByteBuffer[] detailData = new ByteBuffer[detailCount];
    // The detail extractor is created without a field set and fed every row map here, before
    // startTransfer reads its field buffers and before anything is sent.
    for (int n = 0; n < detailCount; n++) {
      detailData[n] = detailExtractor.extractMap(detail.get(n));
    }    
    HeaderDetailSendTransfer transfer =
        new HeaderDetailSendTransfer(connector, transferClass, headExtractor,
            detailExtractor, detailCount, flowControl);
    // The order matters: the receiver expects the start packet and header before rows, and EOF
    // last.
    transfer.startTransfer();
    transfer.sendRows(detailData);
    transfer.sendEOF();
  }

  @Override
  String transferName() {
    return "HDRDET";
  }
}
