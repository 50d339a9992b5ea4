/*
 * Receives a collection of results from the server. startTransfer reads a six-field header packet:
 * class, member type, attributes, field names, subfield names and header data. It builds the
 * matching table, header-detail or nested CollectionResult with the member count and flow limit.
 * getMembers or getMember then pulls members through the connector until an EOFResult arrives. It
 * either stores them in the collection or passes them to a ResultHandler, and regulates flow after
 * each member.
 */
package prinovan.u2mv;

import java.util.Map;

import prinovan.u2mv.result.CollectionResult;
import prinovan.u2mv.result.DataResult;
import prinovan.u2mv.result.EOFResult;
import prinovan.u2mv.result.HeaderDetailCollection;
import prinovan.u2mv.result.NestedCollection;
import prinovan.u2mv.result.Result;
import prinovan.u2mv.result.ResultHandler;
import prinovan.u2mv.result.TableCollection;
import prinovan.util.Convert;
import prinovan.util.DynamicList;

class CollectionReceiveTransfer<T extends DataResult> extends Transfer
{
    final CollectionResult<T> collectionResult;

    private boolean transferStarted = false;

    CollectionReceiveTransfer(ConnectionMechanism connector,
			      String transferClass,
			      CollectionResult<T> collectionResult,
			      int flowLimit)
    {
	super(connector, transferClass, TransferType.RECEIVE, flowLimit);
	this.collectionResult = collectionResult;
    }

    /**
     * The attribute values mirror what CollectionSendTransfer.startTransfer builds, with the
     * member count first and the flow limit second. The final cast is unchecked, so the caller's T
     * must match the member type the packet names.
     */
    static <T extends DataResult> CollectionReceiveTransfer<T> startTransfer(ConnectionMechanism connector, 
								    IncomingPacket packet)
    {
        Object fieldBytes[] = packet.getFields(6);
	String transferClass = new String((byte[]) fieldBytes[0]);

	CollectionResult<? extends DataResult> collectionResult;
	
	String memberType = new String((byte[]) fieldBytes[1]);

	byte[] attributeBytes = (byte[]) fieldBytes[2];
	byte[] fieldNameBytes = (byte[]) fieldBytes[3];
	byte[] subNameBytes   = (byte[]) fieldBytes[4];
	byte[] dataBytes      = (byte[]) fieldBytes[5];

	DynamicList<String> attributes = connector.parseValues(attributeBytes);
	
	int memberCount = Convert.intValue(attributes.get(0));
	int flowLimit = Convert.intValue(attributes.get(1));
	
	PacketParser parser = new PacketParser(fieldNameBytes, subNameBytes, 2);
	Map<String, Object> map = connector.parseBytes(parser, dataBytes);
	ResultFieldSet fields = parser.fieldSet();

	if (memberType.equals("TABLE")) {
	    collectionResult = new TableCollection(transferClass, map,
					   fields, memberCount);
	}
	else if (memberType.equals("HDRDET")) {
	    collectionResult = new HeaderDetailCollection(transferClass, map,
							  fields, memberCount);
	}
	else if (memberType.equals("COLLECTION")) {
	    collectionResult = new NestedCollection(transferClass, map,
						fields, memberCount);
	}
	else {
	    throw new ConnectionFault("Invalid collection member type "
					+ "[" + memberType + "]");
	}			
	
	return new CollectionReceiveTransfer<T>(connector, transferClass, 
					     (CollectionResult<T>) 
					     collectionResult, flowLimit);
    }

    /**
     * Members are added to the collection only when there is no handler. With a handler, they
     * reach it through storeResult in getMember instead.
     */
    void getMembers(ResultHandler handler)
    {
	while (true) {
	    T member = getMember(handler);

	    if (member == null) {
		break;
	    }
	    
	    if (handler == null) {
		collectionResult.addResult(member);
	    }
	}
    }

    /**
     * Returns null at the end of the collection. handler.startTransfer is called only until the
     * first reply has been read, and each member is read using the handler's nested handler. A
     * Contingency is rethrown unchecked, and a reply of the wrong class raises UnexpectedResult
     * carrying that reply.
     */
    T getMember(ResultHandler handler)
    {
	Class<T> memberClass = collectionResult.memberClass();
	ResultHandler nestedHandler = null;

	if (handler != null) {
	    if (!transferStarted) {
		handler.startTransfer(collectionResult);
	    }

	    nestedHandler = handler.getNestedHandler();
	}

	Result member;

	try {
	    member = connector.nextReply(nestedHandler);
	}
	catch (Contingency c) {
	    throw new UnexpectedContingency(c);
	}

	transferStarted = true;
	
	if (member instanceof EOFResult) {
	    if (handler != null) {
		handler.endTransfer();
	    }
	   
	    return null;
	}
	else if (memberClass.isInstance(member)) {
	    if (handler != null) {
		handler.storeResult(member);
	    }
	    
	    connector.regulateFlow(flowControl);

	    return (T) member;
	}
	else {
	    String memberName = memberClass.getName();
	    String resultName = member.getClass().getName();

	    throw new UnexpectedResult("Expected " + memberName +
						    " but received " +
	        	                            resultName,
	                			    member);
	}
    }
    
    String transferName()
    {
	return "COLLECTION";
    }
}
