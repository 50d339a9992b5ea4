/*
 * Runs one end of a framed, packet-based connection: it opens and authenticates a client socket
 * (plain or SSL), or authenticates a client on an accepted socket, then sends and receives
 * packets. Each packet carries a 5-byte header with a type byte, a one-byte sequence number and a
 * 24-bit little-endian length. Send and receive share nextPacketSeq, so both directions advance
 * one counter. Multi-packet transfers are tracked in pendingTransfer. The start methods and the
 * deferred server-side receives set it, while endTransfer and the receive/get methods clear it
 * through resetPendingTransfer. isServer decides which reply types nextReply accepts and whether
 * received data is read at once or left pending for the caller.
 */
package prinovan.u2mv;

import java.io.EOFException;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;

import org.slf4j.config.ConfigurableLogFactory;
import org.slf4j.config.ConfigurableLogger;

import prinovan.config.PropertiesWrapper;
import prinovan.u2mv.result.BinaryResult;
import prinovan.u2mv.result.BinarySetResult;
import prinovan.u2mv.result.CollectionResult;
import prinovan.u2mv.result.DataResult;
import prinovan.u2mv.result.EOFResult;
import prinovan.u2mv.result.HeaderDetailResult;
import prinovan.u2mv.result.OKResult;
import prinovan.u2mv.result.RequestResult;
import prinovan.u2mv.result.ResponseResult;
import prinovan.u2mv.result.Result;
import prinovan.u2mv.result.ResultHandler;
import prinovan.u2mv.result.RowResult;
import prinovan.u2mv.result.TableResult;
import prinovan.util.DynamicList;
import prinovan.util.ReadHandler;
import prinovan.util.WriteHandler;
import prinovan.util.WriteSetHandler;
import prinovan.util.data.CollectionDataSet;
import prinovan.util.data.DataHandler;
import prinovan.util.data.DataSet;
import prinovan.util.data.HeaderDetailDataSet;
import prinovan.util.data.TableDataSet;

class ConnectionMechanism {
	/**
	 * Returned by validate: VALID when the ping is echoed, RESTARTING when a 'Q' packet's first
	 * field is "RESTART", TIMEDOUT on ConnectionTimeout, and INVALID otherwise.
	 */
	enum ConnectionStatus { VALID, INVALID, RESTARTING, TIMEDOUT }

	protected static final String MINIMUM_CLIENT_VERSION = "3.0";
	/**
	 * Math.pow gives 2^24 = 16,777,216; sendPacketHeader compares each packet length against this,
	 * since the header stores the length in three bytes.
	 */
	private static final int MAX_PACKET_LEN = (int) Math.pow(2.0, 24.0);

	final static ConfigurableLogger log = ConfigurableLogFactory.getClassLogger(ConnectionMechanism.class);

	static void useConfiguration(PropertiesWrapper config) { log.useConfiguration(config); }

	/**
	 * AM is handed to OutgoingPacket.send for every packet sent, and VM to MapExtractor in
	 * sendReqResp; dumpPacket prints bytes 240 to 254, which include these values, as '|'.
	 */
	static final byte AM  = (byte) 0xFE;
	static final byte VM  = (byte) 0xFD;
	static final byte SVM = (byte) 0xFC;


	private ConnectionContext selfContext;
	private ConnectionContext peerContext;

	/**
	 * One buffer is reused by sendPacketHeader and receivePacket: byte 0 is the type, byte 1 the
	 * sequence, and bytes 2 to 4 the length, low byte first.
	 */
	private byte[] packetHeader = new byte[5];
	/**
	 * Holds the sequence number expected on the next packet in either direction; every send and
	 * every accepted receive advances it, wrapping at 256.
	 */
	private int nextPacketSeq = 0;
	private boolean isServer = false;


	/**
	 * Holds at most one multi-packet transfer at a time; assertNotPending blocks starting another
	 * while it is set.
	 */
	private Transfer pendingTransfer = null;

	/**
	 * Set to twice the socket timeout by the socket-taking constructor and by openConnection, e.g.
	 * 30000 ms gives 60000 ms; it stays 0 when only the context constructor runs.
	 */
	private int maxInactive = 0;	// if the socket is inactive for this long, it may be abandoned

	/**
	 * These are volatile so that threads checking isConnected, isReady or isStale see updates made
	 * by the thread doing I/O.
	 */
	private volatile SocketConnection sock = null;
	private volatile boolean isReady = false;
	private volatile Connection conn = null;

	private volatile long lastActivity;


	ConnectionMechanism(ConnectionContext context) {
		selfContext = context;
		// This is a static call on Tokenizer, so it is not held per instance.
		Tokenizer.setMaxDelimLevel(context.maxDelimLevel());
	}

	/**
	 * Wraps an already accepted socket and does no handshake; authenticateClient performs the
	 * server side of authentication.
	 */
	ConnectionMechanism(ConnectionContext context, Socket s, int timeOut) {
		this(context);
		sock = new SocketConnection(this, s, timeOut);
		maxInactive = timeOut * 2;
		setLastActivity();
	}

	void openConnection(ConnectionContext context, int port, int timeOut) throws SecurityException {
		// sock is assigned only after connect returns, so a failed connect leaves isConnected
		// false.
		if (sock != null) throw new UnsupportedOperationException("Connection is already open.");
		selfContext = context;
		ClientSocket clientSock;
		if (context.keyStore == null) {
			log.debug("Opening connection to " + context.host + ":" + port);
			clientSock = new ClientSocket(this, context.host, port, timeOut);
		} else {
			log.debug("Opening secure connection to " + context.host + ":" + port);
			clientSock = new ClientSSLSocket(this, context.host, port, timeOut, context.keyStore);
		}
		clientSock.connect();
		sock = clientSock;
		maxInactive = timeOut * 2;
		// Authentication needs sock already set, because sendPacket and receivePacket throw
		// ConnectionFault without it. isReady becomes true only if this returns without throwing.
		authenticate(port);
		log.debug("Connection established to " + clientSock.getAddress() + ":" + clientSock.getPort());
		isReady = true;
	}

	@Override protected void finalize() {
		disconnect();
		// Any Throwable from Object.finalize is discarded so that finalization of this instance
		// does not propagate an error.
		try { super.finalize(); } catch (Throwable t) { }
	}

	void disconnect() {
		// A failure to send the 'Q' is swallowed because telling the peer is best effort; the
		// socket is dropped either way.
		if (sock != null) {
			try {
				sendPacket(new OutgoingPacket('Q', ""));
			} catch (Exception e) {
			}
			drop();
		}
	}

	// much like disconnect, but doesn't assume socket is expecting a disconnect
	void drop() {
		// Nulling sock makes isConnected false and makes later sends and receives fail with
		// "Socket is not connected.".
		if (sock != null) {
			sock.close();
			sock = null;
		}
		// The owning Connection is notified even when the socket was already null, so repeated
		// drops notify it again.
		if (conn != null) conn.respondToDrop();
	}

	boolean isConnected() { return sock != null; }

	boolean isReady() { return isReady; }

	boolean isServer() { return isServer; }

	/**
	 * This dereferences sock directly, so it needs an open connection.
	 */
	int timeout() { return sock.getTimeout(); }

	void setIsServer(boolean isServer) { this.isServer = isServer; }

	void setConnection(Connection conn) { this.conn = conn; }


	/**
	 * Uses isInstance, so a subclass of the expected class passes; it throws ConnectionFault when
	 * nothing is pending or the class differs.
	 */
	private void assertPending(Class<? extends Transfer> expectedClass) {
		if (pendingTransfer == null)
			throw new ConnectionFault("No transfer pending.");
		if (! expectedClass.isInstance(pendingTransfer)) {
			String transferName = pendingTransfer.getClass().getName();
			String expectedName = expectedClass.getName();
			throw new ConnectionFault("Pending transfer is " + transferName + " not " + expectedName);
		}
	}

	private void assertNotPending() {
		if (pendingTransfer != null) {
			String name = pendingTransfer.getClass().getName();
			throw new ConnectionFault(name + " is already pending.");
		}
	}

	void resetPendingTransfer() {
		// Buffered input is discarded before the transfer is forgotten, so leftovers from the
		// finished transfer are not read as the next packet.
		sock.discardInput();
		pendingTransfer = null;
	}

	//----------------------------------------------------------------------------------------------------
	// Simple Transfers
	//----------------------------------------------------------------------------------------------------

	void sendReqResp(char packetType, String requestClass, Map<String, Object> request) {
		// The map is split into field names, sub-field names and data values; getReqResp on the
		// other side reads the same four fields after the class name.
		MapExtractor extractor = new MapExtractor(VM, request);
		Object [] fields = {
				requestClass,
				extractor.fieldBuffer(),
				extractor.subFieldBuffer(),
				extractor.dataValues()
		};
		sendPacket(new OutgoingPacket(packetType, fields));
	}

	void sendOK(String respID) {
		log.debug("Sending OK");
		// An OK carries its response id as the Code field and an empty Message, in the two-field
		// layout that parseBasicPacket reads.
		sendBasicPacket('O', respID, "");
	}

	void sendEOF(String respID) {
		log.debug("Sending EOF");
		sendBasicPacket('F', respID, "");
	}

	void sendContingency(String type, String message) {
		log.debug("Sending Contingency");
		// A '9' packet makes the receiver resynchronize its sequence counter to this packet's
		// number.
		sendBasicPacket('9', type, message);
	}

	void sendBasicPacket(char packetType, String code, String message) {
		// Two fields, which parseBasicPacket maps to "Code" and "Message".
		Object [] fields = { code, message };
		sendPacket(new OutgoingPacket(packetType, fields));
	}

	void sendError(String type, String message) {
		// The short form sends null for errorID and details.
		sendError(type, message, null, null);
	}

	void sendError(String type, String message, String errorID, String details) {
		log.debug("Sending Server Error");
		Object [] fields = {
				type,
				message,
				errorID,
				details
		};
		sendPacket(new OutgoingPacket('E', fields));
	}

	void sendPing() {
		sendPacket(new OutgoingPacket('P', ""));
	}

	void sendDisconnect( ) {
		sendPacket(new OutgoingPacket('Q', ""));
	}

	/**
	 * Reads the next reply without a result handler, so table, header/detail and collection rows
	 * are collected into the result rather than streamed.
	 */
	Result getReply() throws Contingency {		return getReply(null);	}

	Result getReply(ResultHandler resultHandler) throws Contingency {
		// Refuses while a transfer is pending, because the next packet would belong to that
		// transfer.
		assertNotPending();
		return nextReply(resultHandler);
	}

	Result nextReply(ResultHandler resultHandler) throws Contingency {
		// Passing -1 keeps the socket's current timeout while waiting.
		IncomingPacket packet = waitForTransfer(-1);
		switch (packet.type()) {
			// A client accepts only responses ('1') and a server only requests ('2'); the other
			// direction is a protocol fault.
			case '1': // Response
				if (! isServer) return getReqResp(packet);
				throw new ConnectionFault("Invalid packet type: " + packet.type());
			case '2': // Request
				if (isServer) return getReqResp(packet);
				throw new ConnectionFault("Invalid packet type: " + packet.type());
			case '3': // Table
				return receiveTable(packet, resultHandler);
			case '4': // Header/Detail
				return receiveHeaderDetail(packet, resultHandler);
			case '6': // Collection
				return receiveCollection(packet, resultHandler);
			case '9': // Contingency
				// Contingencies and server errors surface as thrown exceptions, not as Result
				// values.
				throw getContingency(packet);
			case 'E': // Error
				throw getError(packet);
			case 'F': // EOF
				return getEOF(packet);
			case 'I': // Binary Send
				return getBinaryHeader(packet);
			case 'O': // OK
				return getOK(packet);
			case 'Q': // Disconnect
				// receivePacket has already dropped the socket for a 'Q' before this is thrown.
				throw new Disconnect(isServer);
			case 'S': // Binary Set Send
				return getBinarySetHeader(packet);
			default:
				throw new ConnectionFault("Invalid packet type: " + packet.type());
		}
	}


	/** Wait for a transfer that's going to receive data.
	 *
	 * @param timeout initial read timeout, or a negative value to keep the current one
	 * @return The packet that starts that transfer.
	 */
	protected IncomingPacket waitForTransfer(int timeout) {
		while (true) {
			IncomingPacket packet = receivePacket(timeout);
			// Thread.interrupted clears the flag as it checks it. A 'Q' is sent before cancelling,
			// but the socket itself is not dropped here.
			if (Thread.interrupted()) {
				sendDisconnect();
				throw new CancellationException(Thread.currentThread().getName() + " Interrupted.");
			}
			// A server answers pings itself and loops, so its callers never see a 'P' packet; a
			// client returns every packet, pings included.
			if (isServer) {
				switch (packet.packetType) {
					case 'P':	// Ping
						sendPing();
						break;
					default:
						return packet;
				}
			} else {
				return packet;
			}
		}
	}

	private Result getReqResp(IncomingPacket packet) {
		// Fields are class name, field names, sub-field names and data, in the order sendReqResp
		// writes them.
		Object [] fields = packet.getFields(4);
		String transferClass = new String((byte []) fields[0]);
		byte [] fieldNameBytes = (byte []) fields[1];
		byte [] subNameBytes = (byte []) fields[2];
		byte [] dataBytes = (byte []) fields[3];

		PacketParser parser = new PacketParser(fieldNameBytes, subNameBytes, 2);
		Map<String, Object> hash = parseBytes(parser, dataBytes);
		// Type '1' becomes a ResponseResult and any other type a RequestResult; nextReply calls
		// this only for '1' and '2'.
		if (packet.type() == '1')
			return new ResponseResult(transferClass, hash, parser.fieldSet());
		else
			return new RequestResult(transferClass, hash, parser.fieldSet());
	}

	private Result getOK(IncomingPacket packet) {
		Map<String, Object> map = parseBasicPacket(packet);
		return new OKResult((String) map.get("Code"), (String) map.get("Message"));
	}

	private Result getEOF(IncomingPacket packet) {
		Map<String, Object> map = parseBasicPacket(packet);
		return new EOFResult((String) map.get("Code"), (String) map.get("Message"));
	}

	private Contingency getContingency(IncomingPacket packet) {
		Map<String, Object> map = parseBasicPacket(packet);
		return new Contingency((String) map.get("Code"), (String) map.get("Message"));
	}

	/**
	 * Returns the ServerError instead of throwing it, so nextReply and receiveDataPacket can throw
	 * it at the point of use.
	 */
	ConnectionFault getError(IncomingPacket packet) {
		Map<String, Object> map = parseBasicPacket(packet);
		return new ServerError((String) map.get("Code"), (String) map.get("Message"));
	}

	private Map<String, Object> parseBasicPacket(IncomingPacket packet) {
		// The two names line up with the code and message fields written by sendBasicPacket.
		String [] fieldNames = { "Code", "Message" };
		return parsePacket(new PacketParser(fieldNames), packet);
	}

	@SuppressWarnings({ "unchecked" })
	Map<String, Object> parsePacket(PacketParser parser, IncomingPacket packet) {
		return parseBytes(parser, packet.contents());
	}

	@SuppressWarnings({ "rawtypes" })
	Map<String, Object> parseBytes(PacketParser parser, byte [] dataBytes) {
		// A "_Warnings_" entry is removed before the map is returned and, when it is a List, each
		// message is logged as a warning; any other value under that key is dropped.
		Map<String, Object> hash = parser.toHash(dataBytes);
		Object warnings = hash.remove("_Warnings_");
		if (warnings instanceof List) {
			for (Object message : (List) warnings) {
				log.warn(message.toString());
			}
		}
		return hash;
	}

	DynamicList<String> parseValues(byte [] dataBytes) {
		// Collects each peer value from the tokenizer in order until none remain.
		Tokenizer data = new Tokenizer(dataBytes, 2);
		DynamicList<String> values = new DynamicList<String>();
		while (data.hasNextPeer()) values.add(data.getValue());
		return values;
	}

	//----------------------------------------------------------------------------------------------------
	// Tables
	//----------------------------------------------------------------------------------------------------

	// -------- Send --------

	void sendTable(String transferClass, List<Map<String, Object>> table, int callerPrecision) {
		// This is a one-shot send: pendingTransfer is never set, so sendRow and endTransfer do not
		// apply.
		assertNotPending();
		TableSendTransfer.sendTable(this, transferClass, table, callerPrecision);
	}

	// The caller MUST call endTransfer() when done sending rows
	void startTableSend(String transferClass, FieldSet fieldSet, int rowCount, int flowCount) {
		assertNotPending();
		TableSendTransfer transfer = new TableSendTransfer(this, transferClass, fieldSet, rowCount, flowCount);
		transfer.startTransfer();
		// pendingTransfer is set only after startTransfer returns, so an exception while starting
		// leaves nothing pending.
		pendingTransfer = transfer;
	}

	// -------- Header/Detail --------

	void sendHeaderDetail(String transferClass, Map<String, Object> header, List<Map<String, Object>> rows, int callerPrecision) {
		assertNotPending();
		HeaderDetailSendTransfer.sendHeaderDetail(this, transferClass, header, rows, callerPrecision);
	}

	// The caller MUST call endTransfer() when done sending rows
	void startHeaderDetailSend(String transferClass, Map<String, Object> header, FieldSet fieldSet, int rowCount, int flowCount) {
		assertNotPending();
		HeaderDetailSendTransfer transfer = new HeaderDetailSendTransfer(this, transferClass, header, fieldSet, rowCount, flowCount);
		transfer.startTransfer();
		pendingTransfer = transfer;
	}

	void sendRow(Map<String, Object> row) {
		// Rows go to whichever pending transfer is a MultiRowSendTransfer; with none pending,
		// assertPending throws.
		assertPending(MultiRowSendTransfer.class);
		MultiRowSendTransfer transfer = (MultiRowSendTransfer) pendingTransfer;
		transfer.sendRow(row);
	}

	// -------- Collections --------

	void sendCollection(String transferClass, Map<String, Object> header, CollectionDataSet<? extends DataSet> collection, int callerPrecision) {
		assertNotPending();
		CollectionSendTransfer.sendCollection(this, transferClass, header, collection, callerPrecision);
	}

	void sendCollection(String transferClass, Map<String, Object> header, DataHandler<? extends DataSet> handler, int size, int callerPrecision) {
		assertNotPending();
		CollectionSendTransfer.sendCollection(this, transferClass, header, handler, size, callerPrecision);
	}

	// The caller MUST call endTransfer() when done sending members
	<T extends DataSet> void startCollectionSend(String transferClass, Map<String, Object> header, Class<T> memberClass, int memberCount, int flowCount) {
		assertNotPending();
		CollectionSendTransfer<T> transfer;
		transfer = new CollectionSendTransfer<T>(this, transferClass, header, memberClass, memberCount, flowCount);
		transfer.startTransfer();
		pendingTransfer = transfer;
	}

	void sendMember(String transferClass, DataSet set, int flowCount) {
		// Each member is sent as its own nested one-shot table or header/detail transfer inside
		// the pending collection send; only TableDataSet and HeaderDetailDataSet are handled.
		assertPending(CollectionSendTransfer.class);

		if (set instanceof TableDataSet) {
			TableDataSet table = (TableDataSet) set;
			TableSendTransfer.sendTable(this, transferClass, table.getRows(), flowCount);
		} else if (set instanceof HeaderDetailDataSet) {
			 HeaderDetailDataSet data = (HeaderDetailDataSet) set;
			 HeaderDetailSendTransfer.sendHeaderDetail(this, transferClass, data.getHeader(), data.getRows(), flowCount);
		}
	}

	void endTransfer() {
		// With nothing pending this does nothing. A pending receive transfer is rejected, because
		// an EOF sent mid-receive would break the exchange.
		if (pendingTransfer != null) {
			if (pendingTransfer.type != Transfer.TransferType.SEND) {
				String transferName = pendingTransfer.getClass().getName();
				throw new ConnectionFault("Pending transfer " + transferName + " is receiving data, not sending it.");
			}
			// The EOF with an empty code marks the end of rows or members for the receiver.
			sendEOF("");
			resetPendingTransfer();
		}
	}

	//----------------------------------------------------------------------------------------------------
	// Binary Transfers
	//----------------------------------------------------------------------------------------------------

	void sendBinary(String transferClass, Map<String, Object> data, ReadHandler handler, int processCount) {
		assertNotPending();
		throw new UnsupportedOperationException("sendBinary() not implmented.");
	}

	void sendBinarySet(String transferClass, Map<String, Object> data, ReadHandler handler, int processCount) {
		assertNotPending();
	}

	// -- Flow Management Support --

	void regulateFlow(FlowControl flowControl) {
		// A null flowControl means no regulation; an EOFException raised while regulating is
		// reported as the peer disconnecting.
		if (flowControl != null) {
			try {
				flowControl.regulate(this);
			} catch (EOFException e) {
				throw new Disconnect(isServer);
			}
		}
	}

	//----------------------------------------------------------------------------------------------------
	// Receiving Data
	//----------------------------------------------------------------------------------------------------


	// -------- Tables --------

	TableResult receiveTableRows() {
		// Server-side completion of a table that receiveTable left pending: it reads all rows into
		// the result and then clears the transfer.
		assertPending(TableReceiveTransfer.class);
		TableReceiveTransfer transfer = (TableReceiveTransfer) pendingTransfer;
		transfer.getRows();
		resetPendingTransfer();
		return transfer.result;
	}

	private TableResult receiveTable(IncomingPacket packet, ResultHandler resultHandler) {
		TableReceiveTransfer transfer = TableReceiveTransfer.startTransfer(this, packet);
		// A server outside a collection only reads the table's start and leaves the rest pending
		// for receiveTableRows, receiveRows or receiveRow. A client, or a server already inside a
		// collection receive, reads every row now, through the handler when one is given.
		if (isServer && (! (pendingTransfer instanceof CollectionReceiveTransfer))) {
			pendingTransfer = transfer;
		} else {
			if (resultHandler == null) {
				transfer.getRows();
			} else {
				transfer.getRows(resultHandler);
			}
		}
		return transfer.result;
	}

	// --------  Header/Detail --------

	HeaderDetailResult receiveHeaderDetailRows() {
		assertPending(HeaderDetailReceiveTransfer.class);
		HeaderDetailReceiveTransfer transfer = (HeaderDetailReceiveTransfer) pendingTransfer;
		transfer.getRows();
		resetPendingTransfer();
		return transfer.result;
	}

	private HeaderDetailResult receiveHeaderDetail(IncomingPacket packet, ResultHandler resultHandler) {
		HeaderDetailReceiveTransfer transfer = HeaderDetailReceiveTransfer.startTransfer(this, packet);
		// Uses the same deferral rule as receiveTable: a server outside a collection leaves the
		// rows for receiveHeaderDetailRows or the row methods.
		if (isServer && (! (pendingTransfer instanceof CollectionReceiveTransfer))) {
			pendingTransfer = transfer;
		} else {
			if (resultHandler == null) {
				transfer.getRows();
			} else {
				transfer.getRows(resultHandler);
			}
		}
		return transfer.result;
	}

	// -------- Individual Rows --------

	void receiveRows(ResultHandler resultHandler) {
		// Streams all remaining rows of the pending transfer to the handler, then clears the
		// transfer.
		assertPending(MultiRowReceiveTransfer.class);
		MultiRowReceiveTransfer transfer = (MultiRowReceiveTransfer) pendingTransfer;
		transfer.getRows(resultHandler);
		resetPendingTransfer();
	}

	RowResult receiveRow() {
		RowResult result = null;
		// Returns null when nothing is pending. A null row from the transfer marks its end and
		// clears it; otherwise flow control runs after each row, so callers loop until null.
		if (pendingTransfer != null) {
			assertPending(MultiRowReceiveTransfer.class);
			MultiRowReceiveTransfer transfer = (MultiRowReceiveTransfer) pendingTransfer;
			result = transfer.getRow();
			if (result == null) {
				resetPendingTransfer();
			} else {
				regulateFlow(pendingTransfer.flowControl);
			}
		}
		return result;
	}

	// -------- Receiving Collections --------

	private CollectionResult<? extends DataResult> receiveCollection(IncomingPacket packet, ResultHandler resultHandler) {
		CollectionReceiveTransfer <? extends DataResult> transfer = CollectionReceiveTransfer.startTransfer(this, packet);
		// A server not yet inside a collection defers the members to receiveMembers or
		// receiveMember. Otherwise the members are read now, with resultHandler passed through
		// even when null.
		if (isServer && (! (pendingTransfer instanceof CollectionReceiveTransfer))) {
			pendingTransfer = transfer;
		} else {
			transfer.getMembers(resultHandler);
		}
		return transfer.collectionResult;
	}

	void receiveMembers(ResultHandler resultHandler) {
		assertPending(CollectionReceiveTransfer.class);
		CollectionReceiveTransfer transfer = (CollectionReceiveTransfer) pendingTransfer;
		transfer.getMembers(resultHandler);
		resetPendingTransfer();
	}

	DataResult receiveMember() {
		DataResult result = null;
		// Works like receiveRow: null means nothing is pending or the collection has ended, and
		// each returned member is followed by flow regulation.
		if (pendingTransfer != null) {
			assertPending(CollectionReceiveTransfer.class);
			CollectionReceiveTransfer transfer = (CollectionReceiveTransfer) pendingTransfer;
			result = transfer.getMember(null);
			if (result == null) {
				resetPendingTransfer();
			} else {
				regulateFlow(pendingTransfer.flowControl);
			}
		}
		return result;
	}

	// -------- Binary Receiving --------

	private BinaryResult getBinaryHeader(IncomingPacket packet) {
		// Binary headers are left pending for both client and server; the caller follows with
		// getBinary.
		BinaryReceive transfer = BinaryReceive.startTransfer(this, packet);
		pendingTransfer = transfer;
		return transfer.result;
	}

	private BinarySetResult getBinarySetHeader(IncomingPacket packet) {
		// As with single binaries, the set stays pending until getBinarySet reads it.
		BinarySetReceive transfer = BinarySetReceive.startTransfer(this, packet);
		pendingTransfer = transfer;
		return transfer.result;
	}

	void getBinary(WriteHandler destination) {
		assertPending(BinaryReceive.class);
		BinaryReceive transfer = (BinaryReceive) pendingTransfer;
		// After the bytes are written to the destination, the transfer is cleared and leftover
		// input is discarded.
		transfer.getBinary(destination);
		resetPendingTransfer();
	}

	void getBinarySet(WriteSetHandler destination) {
		assertPending(BinarySetReceive.class);
		BinarySetReceive transfer = (BinarySetReceive) pendingTransfer;
		transfer.getBinarySet(destination);
		resetPendingTransfer();
	}

	//----------------------------------------------------------------------------------------------------
	// Authentication
	//----------------------------------------------------------------------------------------------------

	// ---- Client ----


	// handshake ==>
	//	<== auth
	//	ok/denied ==>
	void authenticate(int port) {
		// Client side: the server's 'H' handshake supplies the peer context, its salt is copied
		// into ours, and the auth packet must be answered with OK. A non-OK result or a
		// Contingency yields a SecurityException. A server 'E' is thrown by getReply as a
		// ServerError and is not caught here.
		getHandshake();
		if (! requestAuth()) {
			throw new SecurityException("Authentication failed for " + selfContext.login + " accessing " + selfContext.host + " on port " + port + ".");
		}
	}

	private void getHandshake() {
		IncomingPacket packet = receivePacket();
		// No timeout is passed, so the handshake waits with the socket's current timeout.
		if (packet.type() != 'H') throw new ConnectionFault("Invalid handshake packet type " + packet.type());
		peerContext = packet.getServerContext();
	}

	private boolean requestAuth() {
		// The auth packet is built from selfContext, so the server's salt must be copied in before
		// the packet is created.
		selfContext.salt = peerContext.salt;
		log.trace("Salt: " + selfContext.salt);
		sendPacket(new OutgoingPacket.AuthPacket(selfContext));
		try {
			Result result = getReply();
			if (! (result instanceof OKResult)) return false;
		} catch (Contingency c) {
			return false;
		}
		return true;
	}

	// ---- Server ----

	// handshake ==>
	//	<== auth
	//	ok/denied ==>
	void authenticateClient(Map<String, byte []> validLogins) {
		// A fresh salt is generated for each client, sent in the handshake, and used to check the
		// reply.
		selfContext.salt = Security.generateSalt();
		sendPacket(new OutgoingPacket.HandshakePacket(selfContext));
		// On failure, the error is sent before the socket is dropped; the address is read first
		// because drop nulls sock.
		if (! getAuth(selfContext.salt, validLogins)) {
			sendError("ACCESS_DENIED", "Access denied for " + peerContext.login);
			String address = sock.getAddress();
			drop();
			throw new SecurityException("Client authentication failed from " + address);
		}

		// The version check runs only after the credentials pass; a null message means the client
		// is accepted.
		String errorMessage = validateClient();
		if (errorMessage != null) {
			sendError("INVALID_CLIENT", errorMessage);
			drop();
			throw new ConnectionFault(errorMessage);
		}
		sendOK("");
	}


	private boolean getAuth(String salt, Map<String, byte []> validLogins) {
		IncomingPacket packet = receivePacket();
		peerContext = packet.getClientContext();
		// An unknown login returns false without computing anything.
		byte [] byteAuth = validLogins.get(peerContext.login);
		if (byteAuth == null) return false;
		log.trace("Salt: " + salt);
		// The stored bytes for the login are processed with this connection's salt and compared
		// against the tail of the auth packet.
		byte [] encryptAuth = Security.encrypt(byteAuth, salt);
		return checkAuthentication(encryptAuth, packet.contents());
	}

	/**
	 * Compares the last 20 bytes of contents with the first 20 bytes of reference. For example, a
	 * 52-byte packet is checked at offsets 32 to 51. Null input, or either array shorter than 20
	 * bytes, fails.
	 */
	boolean checkAuthentication(byte [] reference, byte [] contents) {
		// Compare the hashes
		int byteCount = 20;
		if (contents == null || reference == null || contents.length < byteCount || reference.length < byteCount) {
			logAuthFail(reference, contents, 0, byteCount);
			return false;
		}
		int start = contents.length - byteCount;
		int diff = 0;
		// Differences are OR-ed together, so all 20 bytes are examined even after an early
		// mismatch.
		for (int n=0; n<byteCount; n++) {
			diff |= contents[start + n] ^ reference[n];
		}
		if (diff != 0) {
			logAuthFail(reference, contents, start, byteCount);
			return false;
		}
		return true;
	}

	private void logAuthFail(byte [] reference, byte [] contents, int start, int count) {
		// --- note the failed authentication (trace only), without the hash values ---
		if (log.isTraceEnabled()) {
			log.trace("Authentication hash mismatch (" + count + " bytes at offset " + start + ").");
		}
	}

	String validateClient() {
		try {
			// Any version comparing at or above MINIMUM_CLIENT_VERSION passes; an unparsable
			// version gives its own message.
			if (peerContext.compareVersion(MINIMUM_CLIENT_VERSION) >= 0) return null;
			return "Client version " + peerContext.version + " is not suppoted.  Minimum version is " + MINIMUM_CLIENT_VERSION;
		} catch (NumberFormatException e) {
			return "Client version " + peerContext.version + " is not valid.";
		}
	}

	//----------------------------------------------------------------------------------------------------
	// Send Packet
	//----------------------------------------------------------------------------------------------------

	void sendPacket(OutgoingPacket packet) {
		// The header is written first; the body is then written with AM and flushed, so the packet
		// leaves as one unit.
		sendPacketHeader(packet);
		packet.send(AM, sock);
		sock.flushOutput();
	}

	void relayPacket(IncomingPacket packet) {
		// The received body is forwarded unchanged, but under a new header that carries this
		// side's sequence number.
		sendPacketHeader(packet);
		sock.writeSocket(packet.contents());
		sock.flushOutput();
	}

	void sendPacketHeader(Packet packet) {
		// Activity is stamped before the length check, so even a rejected send counts as activity.
		if (sock == null) throw new ConnectionFault("Socket is not connected.");
		setLastActivity();

		int seq = nextPacketSeq;
		int len = packet.length();
		// The check runs before anything is written, so an oversized packet leaves the stream and
		// the sequence number untouched.
		if (len > MAX_PACKET_LEN) throw new ConnectionFault("Packet length " + len + " exceeds the maximum length.");

		if (log.isTraceEnabled()) dumpPacket("Sending:", packet, seq);

		packetHeader[0] = (byte) (packet.type() & 0xFF);
		packetHeader[1] = (byte) (seq & 0xFF);
		// The length is stored little-endian: 70000 (0x011170) becomes bytes 0x70, 0x11, 0x01.
		packetHeader[2] = (byte) (len & 0xFF);
		packetHeader[3] = (byte) ((len >> 8) & 0xFF);
		packetHeader[4] = (byte) ((len >> 16) & 0xFF);

		sock.writeSocket(packetHeader);
		// The sequence number advances only after the header is written, so a failed write does
		// not consume a number.
		incrementPacketSeq();
	}

	//----------------------------------------------------------------------------------------------------
	// Receive Packet
	//----------------------------------------------------------------------------------------------------

	IncomingPacket receiveDataPacket() {
		// '5' is the default data packet type.
		return receiveDataPacket('5');	// data packet
	}

	IncomingPacket receiveDataPacket(char dataPacketType) {
		IncomingPacket packet = receivePacket();
		// Either the expected type or an 'F' end marker is returned to the caller; an 'E' is
		// thrown as a ServerError, a 'Q' as Disconnect, and anything else is a fault.
		if (packet.type() == dataPacketType) return packet;

		switch (packet.type()) {
			case 'E': // Error (Server)
				throw getError(packet);
			case 'F': // EOF
				return packet;
			case 'Q':
				throw new Disconnect(isServer);	// The other side disconnected
			default:
				throw new ConnectionFault("Invalid packet type: " + packet.type());
		}
	}

	IncomingPacket receivePacket() {
		return receivePacket(-1);
	}

	IncomingPacket receivePacket(int timeout) {
		if (sock == null) throw new ConnectionFault("Socket is not connected.");
		setLastActivity();
		// The given timeout applies only to the wait for the 5-byte header and is restored before
		// the body is read, or when that wait fails, so a short wait for a reply never cuts off a
		// long body once it has started, nor later reads.
		int orgTimeout = timeout >= 0 ? sock.setTimeout(timeout) :  -1;
		try {
			sock.readSocket(packetHeader, 0, 5);
		} catch (RuntimeException e) {
			if (orgTimeout >= 0 && sock != null) sock.setTimeout(orgTimeout);
			throw e;
		}
		IncomingPacket packet;
		int typeByte = packetHeader[0];
		int seq      = packetHeader[1] & 0xFF;
		// This undoes the encoding in sendPacketHeader: bytes 0x70, 0x11, 0x01 give 0x70 + (0x11
		// << 8) + (0x01 << 16) = 70000.
		int len      = ((packetHeader[2]) & 0xFF) + ((packetHeader[3] & 0xFF)<< 8) + ((packetHeader[4] & 0xFF)<< 16);
		char type  = (char) (typeByte & 0xFF);
		if (orgTimeout >= 0) sock.setTimeout(orgTimeout);

		// The buffer size comes straight from the header, so a single packet can need up to
		// 16,777,215 bytes.
		byte[] packetData = new byte[len];
		sock.readSocket(packetData, 0, len);
		packet = new IncomingPacket(type, packetData, len);
		if (log.isTraceEnabled()) dumpPacket("Receiving:", packet, seq);

		// The packet is fully read before the socket is dropped, so the caller still receives the
		// 'Q' or 'E'; these packets skip the sequence check.
		if (type == 'Q' || (type == 'E' && ! selfContext.isProxy)) {
			drop();						// Disconnect, or error when not acting as a proxy
		} else if (type == 'E') {
			if (selfContext.isProxy) {	// a proxy resynchronizes on errors
				nextPacketSeq = seq;
			} else {
				drop();
			}
		} else if (type == '9') {		// Contingency
			// A contingency resets the counter to the peer's number, and the increment below then
			// expects seq + 1.
			nextPacketSeq = seq;		// resynchronize the sequence
		} else if (seq != nextPacketSeq) {
			// Every other packet must carry exactly the expected number, e.g. expected 7 but
			// received 9 fails.
			throw new ConnectionFault("Packet " + seq + " received out of sequence.  Expected " + nextPacketSeq);
		}
		incrementPacketSeq();
		return packet;
	}

	private void incrementPacketSeq() {
		// Wraps from 255 to 0, matching the one-byte header field.
		nextPacketSeq = (nextPacketSeq + 1) % 256;
	}

	private void dumpPacket(String message, Packet packet, int seq) {
		if (!message.isEmpty()) log.trace(message);
		int len = packet.length();
		byte [] buffer = packet.contents();

		StringBuilder hexOut;
		StringBuilder chrOut;
		int pos = 0;
		StringBuilder header = new StringBuilder(15);
		String hexLen = Integer.toHexString(len);
		header.append(packet.type());
		header.append(" #" + seq);
		// The hex length is padded to an even number of digits, e.g. 500 is shown as 0x01f4 rather
		// than 0x1f4.
		header.append(" (0x" + (hexLen.length() % 2 != 0 ? "0" : "") + hexLen + ")");
		log.trace(header.toString());
		while (pos < len) {
			hexOut = new StringBuilder(16 * 3);
			chrOut = new StringBuilder(16);
			// The do-while emits up to 16 bytes per line and always at least one; the outer loop
			// does not run for an empty packet.
			do {
				int byteVal = buffer[pos] & 0xFF;
				String hexVal = Integer.toHexString(byteVal);
				if (hexVal.length() == 1) hexVal = "0" + hexVal;
				hexOut.append(hexVal + " ");
				// Bytes 32 to 127 are printed as characters, 240 to 254 as '|', and all others as
				// '.'.
				if (byteVal >= 32 && byteVal <= 127)
					chrOut.append((char) byteVal);
				else if (byteVal >= 240 && byteVal <= 254)
					chrOut.append("|");
				else
					chrOut.append(".");
				pos++;
			} while (pos % 16 != 0 && pos < len);
			// The hex column is padded to 48 characters (16 bytes times 3) so the character column
			// lines up on short lines.
			for (int i = hexOut.length(); i < 48; i++) hexOut.append(" ");
			log.trace(hexOut.toString() + " " + chrOut.toString());
		}
	}

	ConnectionStatus validate() {
		// When not connected, this returns INVALID without sending anything.
		if (isConnected()) {
			try {
				sendPing();
				// Waits with the socket's current timeout; a 'Q' reply also drops the socket
				// inside receivePacket.
				IncomingPacket packet = receivePacket();
				if (packet.type() == 'P')
					return ConnectionStatus.VALID;												// Ping Response
				else if (packet.type() == 'Q') {
					String transferClass = new String((byte []) packet.getFields(1)[0]);
					if (transferClass.equals("RESTART")) return ConnectionStatus.RESTARTING;	// Server restarting
				}
			} catch (ConnectionTimeout e) {
				return ConnectionStatus.TIMEDOUT;
			} catch (Exception e) {
				return ConnectionStatus.INVALID;
			}
		}
		return ConnectionStatus.INVALID;
	}

	final void setLastActivity() {
		// Updated on every send header and every receive, and read by isStale.
		lastActivity = System.currentTimeMillis();
	}

	boolean isStale() {
		// With maxInactive 60000 ms, the connection is stale once more than 60000 ms pass after
		// the last send or receive.
		return System.currentTimeMillis() > lastActivity + maxInactive;
	}
}
