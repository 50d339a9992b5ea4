/*
 * Counts the members of a transfer and, at every flowLimit-th member, exchanges an acknowledgement
 * with the peer: a SEND transfer waits for an 'O' packet, ending with EOFException on 'Q', while
 * any other type sends OK "READY". A flowLimit of zero or less never acknowledges.
 */
package prinovan.u2mv;

import java.io.EOFException;

class FlowControl {
  int flowLimit;
  Transfer.TransferType transferType;
  int currentMember = 1;

  FlowControl(int flowLimit, Transfer.TransferType transferType) {
    this.flowLimit = flowLimit;
    this.transferType = transferType;
  }

  void regulate(ConnectionMechanism connector) throws EOFException {
    if (acknowledge()) {
      if (transferType == Transfer.TransferType.SEND) {
        IncomingPacket packet = connector.receivePacket();
        if (packet.packetType == 'Q') {
          throw new EOFException();
        } else if (packet.packetType != 'O') {
          throw new ConnectionFault("Invalid acknowledgment packet type: " +
                                    packet.type());
        }
      } else {
        connector.sendOK("READY");
      }
    }
  }

  boolean acknowledge() {
    boolean acknowledge = false;
    // With flowLimit 3, successive calls return false, false, true, then the cycle repeats.
    if (flowLimit > 0) {
      if (currentMember == flowLimit) {
        currentMember = 1;
        acknowledge = true;
      } else {
        currentMember++;
      }
    }
    return acknowledge;
  }
  
}
