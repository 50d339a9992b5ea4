package prinovan.u2mv;

/**
 * @class Packet
 * 
 * This abstract class defines the basic structure of a data packet
 * exchanged on the socket connection with the server.
 */
abstract class Packet {
	protected char packetType;	// A code identifying the type of packet.
	protected int packetLen;	// The byte length of the packet contents.
	
	char type() {
		return packetType;
	}
	
	int length() {
		return packetLen;
	}
	
	/**
	 * The full payload as bytes. OutgoingPacket rebuilds it from its fields on each call unless it
	 * holds a single buffer.
	 */
	abstract byte[] contents();
}
