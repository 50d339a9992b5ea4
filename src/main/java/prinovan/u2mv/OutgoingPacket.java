package prinovan.u2mv;

/**
 * @class OutgoingPacket
 * 
 * This class describes a data packet that is transmitted to the server.
 * Upon creation the caller can provide the packet contents as a string,
 * a byte buffer, a byte array or an array of such fields; the fields are
 * combined into the transmitted form only when it is actually needed.
 */
class OutgoingPacket extends Packet {
	private Object[] fields;

	OutgoingPacket(char packetType, String message) {
		this(packetType, new Object[] {message});
	}	

	OutgoingPacket(char packetType, ByteBuffer buffer) {
		this(packetType, new Object[] {buffer});
	}

	OutgoingPacket(char packetType, byte[] byteArray) {
		this(packetType, new Object[] {byteArray});
	}
	
	/**
	 * packetLen is one byte per separator plus each field's length, e.g. "AB" and a 3-byte array
	 * give 2 + 1 + 3 = 6. Strings count their bytes, and fields of any other type count as zero.
	 */
	OutgoingPacket(char packetType, Object[] packetFields) {
		this.packetType = packetType;
		this.packetLen = 0;
		
		int len = packetFields.length;
		
		for (int n = 0; n < len; n++)
		{
			if (n > 0)	// account for field delimiter
				packetLen++;
			
			if (packetFields[n] instanceof byte[])
				packetLen += ((byte[]) packetFields[n]).length;
			else if (packetFields[n] instanceof String)
				packetLen += ((String) packetFields[n]).getBytes().length;
			else if (packetFields[n]instanceof ByteBuffer)
				packetLen += ((ByteBuffer) packetFields[n]).size();
		}
		
		this.fields = packetFields;
	}
	
	@Override
	byte[] contents() {
		// A single buffer needs no separators, so its bytes are returned directly.
		if (fields.length == 1 && fields[0] instanceof ByteBuffer)
			return ((ByteBuffer) fields[0]).toArray();
		
		ByteBuffer buffer = new ByteBuffer(packetLen);
		
		boolean first = true;
		
		for (Object fldVal : fields) {
			if (first)
				first = false;
			else
				buffer.put(ConnectionMechanism.AM);
			
			if (fldVal instanceof byte[])
				buffer.put((byte[]) fldVal);
			else if (fldVal instanceof ByteBuffer)
				buffer.put((ByteBuffer) fldVal);
			else if (fldVal instanceof String)
				buffer.put(((String) fldVal).getBytes());
		}
		
		return buffer.toArray();
	}
	
	void send(byte delim, SocketConnection sock) {
		byte[] delimArray = new byte[] {delim};
		boolean first = true;
		
		for (Object fldVal : fields) {
			if (first)
				first = false;
			else
				sock.writeSocket(delimArray, 1);
			
			if (fldVal instanceof byte[])
				sock.writeSocket((byte[]) fldVal);
			else if (fldVal instanceof ByteBuffer) {
				ByteBuffer bfr = (ByteBuffer) fldVal;
				// Only the first size() bytes of the backing array are written.
				sock.writeSocket(bfr.array(), bfr.size());
			}
			else if (fldVal instanceof String) {
				sock.writeSocket(((String) fldVal).getBytes());
			}
		}
	}

	// ###- -<Handshake Packet Builder Methods>- -###
	
	static class HandshakePacket extends OutgoingPacket {
		HandshakePacket(ConnectionContext context) {
			super('H', buildHandshakePacket(context));
		}
	}
			
	/**
	 * Layout: "U2Mv" or "U2Mv-desc", then version, server mode and salt, separated by 0xfe. An
	 * empty desc gives the bare "U2Mv".
	 */
	static ByteBuffer buildHandshakePacket(ConnectionContext context)
	{
		ByteBuffer buffer = new ByteBuffer(48);
			
		// send server type identification:
		String serverID = "U2Mv" + (context.desc.isEmpty() ? "" : ("-" + context.desc));
		buffer.put(serverID);
		buffer.put(ConnectionMechanism.AM);
		buffer.put(context.version);
		
		buffer.put(ConnectionMechanism.AM);
		buffer.put(buildServerMode(context));			
		
		// send the salt:
		buffer.put(ConnectionMechanism.AM);
		buffer.put(context.salt);
		
		return buffer;
	}
	
	private static ByteBuffer buildServerMode(ConnectionContext context) {
		ByteBuffer buffer = new ByteBuffer(16);
		
		// The server mode is a single 1 or 0 for the proxy flag.
		buffer.put(context.isProxy ? 1 : 0);
		return buffer;
	}

	// ###- -<Authentication Packet Builder Methods>- -###
	
	static class AuthPacket extends OutgoingPacket {
		AuthPacket(ConnectionContext context) {
			super('A', buildAuthPacket(context));
		}
	}
	
	/**
	 * Layout: version, client mode, login, account and encrypted credentials, separated by 0xfe.
	 * Client mode uses 0xfd inside, one level lower.
	 */
	static ByteBuffer buildAuthPacket(ConnectionContext context) {
		ByteBuffer buffer = new ByteBuffer(48);
		
		// send the client version:
		buffer.put(context.version);
		buffer.put(ConnectionMechanism.AM);
		
		// send client mode as a two field subrecord separated by 0xfd
		buffer.put(buildClientMode(context));

		// send the user login and account:
		buffer.put(ConnectionMechanism.AM);
		buffer.put(context.login);
		buffer.put(ConnectionMechanism.AM);
		buffer.put(context.account);
	
		// send the credentials encrypted with the salt:
		buffer.put(ConnectionMechanism.AM);
		// Encrypted with the same context salt that the handshake packet carries.
		buffer.put(Security.encrypt(context.byteAuth, context.salt));
		
		return buffer;
	}
	
	private static ByteBuffer buildClientMode(ConnectionContext context) {
		ByteBuffer buffer = new ByteBuffer(16);
		
		buffer.put(context.isProxy ? 1 : 0);
		buffer.put(ConnectionMechanism.VM);
		buffer.put(context.maxDelimLevel());
		return buffer;
	}
}
