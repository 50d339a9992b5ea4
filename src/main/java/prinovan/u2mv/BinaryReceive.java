/*
 * Receives one binary resource from the server and streams it into a WriteHandler. startTransfer
 * reads the opening packet's class, resource name and size into a BinaryResult and builds the
 * transfer. getBinary must then be called to accept the transfer and copy the data packets. The
 * handler is opened before the server is told to send and is closed however the loop ends.
 */
package prinovan.u2mv;

import java.io.IOException;
import java.util.Map;

import prinovan.u2mv.result.BinaryResult;
import prinovan.util.Convert;
import prinovan.util.WriteHandler;

/**
 * The BinaryReceive class handles a binary download from the server.
 */
class BinaryReceive extends Transfer
{
    final BinaryResult result;

    BinaryReceive(ConnectionMechanism connector, String transferClass,
			   BinaryResult result)
    {
	super(connector, transferClass, TransferType.RECEIVE);
	this.result = result;
    }
    
    static BinaryReceive startTransfer(ConnectionMechanism connector,
						IncomingPacket packet)
    {
	String fieldNames[] = { "Transfer_Class", "Resource_Name", "Size" };

	PacketParser parser = new PacketParser(fieldNames);
	Map<String, Object> hash = connector.parsePacket(parser,packet);
	
	String transferClass = (String) hash.get("Transfer_Class");
	BinaryResult result =
	    new BinaryResult(transferClass, (String) hash.get("Resource_Name"),
			     Convert.intValue((String) hash.get("Size")));
	
	return new BinaryReceive(connector, transferClass, result);
    }
    
    /**
     * Acknowledges the transfer only after the handler has opened, so the handler is ready before
     * data arrives. The contents of each packet other than type 'F' are written in the order
     * received. Any IOException, including one from closing, is rethrown as a ConnectionFault.
     */
    void getBinary(WriteHandler handler)
    {
	try {
	    try {
		handler.openResource();
		connector.sendOK("BINARY");

		Logging.debug("Receiving binary download");
		while (true) {
		    IncomingPacket packet = connector.receiveDataPacket('D');

		    if (packet.type() == 'F') {
			break;
		    }

		    handler.write(packet.contents());
		}
	    }
	    finally {
		handler.closeResource();
	    }
	}
	catch (IOException ioe) {
	    throw new ConnectionFault("Error writing binary download", ioe);
	}
    }
    
    String transferName()
    {
	return "BINARY";
    }
}
