/*
 * Receives a named set of binary resources and passes each item to a WriteSetHandler. After
 * startTransfer parses the set header, getBinarySet accepts the set and reads packets until 'F'. A
 * 'B' packet carries several small items in one bundle, which getBinaryBundle buffers whole and
 * then splits by size. An 'I' packet carries one item, which getBinaryItem streams. Each item is
 * acknowledged with its own OK, and the handler is finished even when the transfer fails.
 */
package prinovan.u2mv;

import java.io.EOFException;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import prinovan.u2mv.result.BinarySetResult;
import prinovan.util.Convert;
import prinovan.util.WriteSetHandler;

/**
 * The BinarySetReceive class handles a binary set download from the server.
 */
class BinarySetReceive extends Transfer
{
    BinarySetResult result;

    public BinarySetReceive(ConnectionMechanism connector, 
			    String transferClass,
			    BinarySetResult result)
    {
	super(connector, transferClass, TransferType.RECEIVE);
	this.result = result;
    }

    static BinarySetReceive startTransfer(ConnectionMechanism connector, 
						   IncomingPacket packet)
    {
	String fieldNames[] = { "Transfer_Class", "Set_Name", "Item_Count" };

	PacketParser parser = new PacketParser(fieldNames);
    	Map<String, Object> hash = connector.parsePacket(parser, packet);
	
	String transferClass = (String) hash.get("Transfer_Class");

	BinarySetResult result =
	    new BinarySetResult(transferClass, (String) hash.get("Set_Name"),
				Convert.intValue((String) 
						  hash.get("Item_Count")));
    
	return new BinarySetReceive(connector, transferClass, result);
    }

    /**
     * The parsers are built once and reused for every item and bundle header in the set. An 'E'
     * packet is thrown as the server's error. A 'Q' packet raises EOFException, and because that
     * is an IOException the catch below turns it into a ConnectionFault.
     */
    void getBinarySet(WriteSetHandler handler)
    {
	try {
	    handler.initialize();
	    connector.sendOK("BINARY");

	    String itemFields[] = { "Transfer_Class", "Resource_Name", "Size"};
	    PacketParser itemParser = new PacketParser(itemFields);

	    String bundleFields[] = { "Transfer_Class", "Item_Count", 
				    "Total_Size", "ID_List", "Size_List" };
	    SubFieldDef subDefs[] = {null, null, null, 
			     new SubListDef(), new SubListDef()};

	    PacketParser bundleParser = new PacketParser(bundleFields, subDefs);

	    while (true) {
		IncomingPacket incoming = connector.receivePacket();
		Map<String, Object> incomingHash;

		switch (incoming.type()) {
		case 'B':
		    incomingHash = bundleParser.toHash(incoming.contents());
		    getBinaryBundle(incomingHash, handler);
		    break;
		case 'I':
		    incomingHash = itemParser.toHash(incoming.contents());
		    // The handler opens the item here. getBinaryItem then writes the item and closes it.
		    handler.openResource
			((String) incomingHash.get("Resource_Name"),
			 Convert.toLong((String) incomingHash.get("Size")));

		    getBinaryItem(handler);
		    break;
		case 'F':
		    return;
		case 'E':
		    throw connector.getError(incoming);
		case 'Q':
		    throw new EOFException();
		default:
		    throw new ConnectionFault("Invalid packet type: "
					    + incoming.type());
		}
	    }
	}
	catch (IOException ioe) {
	    throw new ConnectionFault("Error writing binary download", ioe);
	}
	finally { 
	    handler.finish();
	}
    }

    /**
     * Requires idList and sizeList to hold at least itemCount entries. The buffer starts at
     * Total_Size but grows through ByteBuffer.put if the data is longer. Items are cut from the
     * buffer in list order. For example, sizes 3 and 5 give the first id bytes 0 to 2 and the
     * second id bytes 3 to 7.
     */
    private void getBinaryBundle(Map<String, Object> header, 
				 WriteSetHandler handler) throws IOException
    {
	connector.sendOK("BINARY");

	int itemCount = Convert.toInt((String) header.get("Item_Count"));
	ByteBuffer bundle = 
	    new ByteBuffer(Convert.toInt((String) header.get("Total_Size")));

	Logging.debug("Receiving binary bundle of " + itemCount + " items");
	while (true) {
	    IncomingPacket incoming = connector.receivePacket();
	    char type = incoming.type();
	    
	    if (type == 'D') {
		bundle.put(incoming.contents());
	    }
	    else if (type == 'F') {
		break;
	    }
	    else if (type == 'E') {
		throw connector.getError(incoming);
	    }
	    else if (type == 'Q') {
		throw new EOFException();
	    }
	    else {
		throw new ConnectionFault("Invalid packet type: " + type);
	    }
	}

	List idList = (List) header.get("ID_List");
	List sizeList = (List) header.get("Size_List");

	// Uses the backing array without copying, so any bytes past the data are never read, because
	// offsets only advance by the listed sizes.
	byte[] bundleBytes = bundle.array();
	int offset = 0;

	for (int itemN = 0; itemN < itemCount; ++itemN) {
	    String id = (String) idList.get(itemN);
	    int size = Convert.toInt((String) sizeList.get(itemN));

	    handler.openResource(id, size);

	    try {
		handler.write(bundleBytes, offset, size);
	    }
	    finally {
		handler.closeResource();
	    }

	    offset += size;
	}
    }

    /**
     * Expects the caller to have opened the resource already. The finally block closes it whether
     * the item ends with 'F' or with an error.
     */
    private void getBinaryItem(WriteSetHandler handler) throws IOException
    {
	connector.sendOK("BINARY");
	
	try {
	    Logging.debug("Receiving binary download");
	    while (true) {
		IncomingPacket incoming = connector.receivePacket();
		
		switch (incoming.type()) {
		case 'D':
		    handler.write(incoming.contents());
		    break;
		case 'F':
		    return;
		case 'E':
		    throw connector.getError(incoming);
		case 'Q':
		    throw new EOFException();
		default:
		    throw new ConnectionFault("Invalid packet type: "
					    + incoming.type());
		}
	    }
	}
	finally {
	    handler.closeResource();
	}
    }
    
    String transferName()
    {
	return "BINARY";
    }
}
