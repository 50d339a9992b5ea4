/*
 * Sends a collection of data sets to the server. startTransfer sends a type '6' packet holding the
 * class, member type, attributes, header field and subfield names, and header values. Each member
 * is then sent through the connector, followed by an EOF named COLLECTION. The two sendCollection
 * methods run this sequence for a CollectionDataSet iterator or for a DataHandler that yields
 * rows.
 */
package prinovan.u2mv;

import java.util.Iterator;
import java.util.Map;

import prinovan.util.data.CollectionDataSet;
import prinovan.util.data.DataHandler;
import prinovan.util.data.DataSet;
import prinovan.util.data.HeaderDetailDataSet;
import prinovan.util.data.TableDataSet;

class CollectionSendTransfer<T extends DataSet> extends Transfer
{
    private MapExtractor headerExtractor;
    private final Class<T> memberClass;
    private int memberCount;

    /**
     * Wraps the header map in a MapExtractor built with ConnectionMechanism.VM. The sendCollection
     * methods use AM instead.
     */
    CollectionSendTransfer(ConnectionMechanism connector,
			   String transferClass,
			   Map<String, Object> collectionHeader,
			   Class<T> memberClass, int memberCount, int flowLimit)
    {
	this(connector, transferClass, new MapExtractor(ConnectionMechanism.VM,
							collectionHeader),
	     memberClass, memberCount, flowLimit);
    }

    CollectionSendTransfer(ConnectionMechanism connector,
			   String transferClass,
			   MapExtractor headerExtractor,
			   Class<T> memberClass, int memberCount, int flowLimit)
    {
	super(connector, transferClass, TransferType.SEND, flowLimit);
	this.headerExtractor = headerExtractor;
	this.memberClass = memberClass;
	this.memberCount = memberCount;
    }

    /**
     * Attributes start with the member count as text. When flow control is set, VM and the flow
     * limit follow. The buffer starts at 5 bytes and grows as needed.
     */
    void startTransfer()
    {
	ByteBuffer attributes = new ByteBuffer(5);
	attributes.put(memberCount);

	if (flowControl != null) {
	    attributes.put(ConnectionMechanism.VM);
	    attributes.put(flowControl.flowLimit);
        }

	Object fields[] = new Object[6];

	fields[0] = transferClass;
	fields[1] = memberType();
	fields[2] = attributes;
	fields[3] = headerExtractor.fieldBuffer();
	fields[4] = headerExtractor.subFieldBuffer();
	fields[5] = headerExtractor.dataValues();

	connector.sendPacket(new OutgoingPacket('6', fields));
    }

    /**
     * The member count is taken from the data set's collectionSize, so it is known before the
     * header is sent.
     */
    static <T extends DataSet> void sendCollection(ConnectionMechanism connector,
						    String transferClass,
					            Map<String, Object> collectionHeader,
						    CollectionDataSet<T> dataset, int flowLimit)
    {
	MapExtractor headerExtractor = 
	    new MapExtractor(ConnectionMechanism.AM, collectionHeader);

	CollectionSendTransfer<T> transfer 
	    = new CollectionSendTransfer<T>(connector, transferClass,
					    headerExtractor, dataset.memberClass(),
					    dataset.collectionSize(), 
					    flowLimit);
	
	transfer.startTransfer();
	transfer.sendMembers(dataset.iterator());
	transfer.sendEOF();
    }

    /**
     * The member count is supplied by the caller because the handler gives rows one at a time. The
     * header announces that count before any row is read.
     */
    static <T extends DataSet> void sendCollection(ConnectionMechanism connector,
					    String transferClass,
					    Map<String, Object> collectionHeader,
					    DataHandler<T> handler, int memberCount, 
					    int flowLimit)
    {
	MapExtractor headerExtractor = 
	    new MapExtractor(ConnectionMechanism.AM, collectionHeader);

	Class<T> memberClass = handler.memberClass();

	CollectionSendTransfer<T> transfer = 
	    new CollectionSendTransfer<T>(connector, transferClass, 
					    headerExtractor, memberClass,
					    memberCount, flowLimit);
	
	transfer.startTransfer();
	transfer.sendMembers(handler);
	transfer.sendEOF();
    }

    <T extends DataSet> void sendMembers(DataHandler<T> handler)
    {
	while (handler.hasNext()) {
	    T member = handler.getRow();
	    sendMember(member);
	}
    }

    <T extends DataSet> void sendMembers(Iterator<T> iterator)
    {
	while (iterator.hasNext()) {
	    sendMember(iterator.next());
	}
    }

    <T extends DataSet> void sendMember(T member)
    {
	connector.sendMember(transferClass, member, flowControl.flowLimit);
    }

    void sendEOF()
    {
	connector.sendEOF(transferName());
    }

    /**
     * isAssignableFrom is checked from the member class, so "TABLE" is returned when TableDataSet
     * can be assigned to memberClass. "HDRDET" is returned when HeaderDetailDataSet can be
     * assigned to it. Any other class raises a ConnectionFault while the header is being built,
     * before anything is sent.
     */
    String memberType()
    {
	if (memberClass.isAssignableFrom(TableDataSet.class )) {
	    return "TABLE";
	}
	else if (memberClass.isAssignableFrom(HeaderDetailDataSet.class)) {
	    return "HDRDET";
	}
	else {
	    throw new ConnectionFault("Invalid collection member class "
				      + memberClass.getName());
	}
    }

    String transferName()
    {
	return "COLLECTION";
    }
}
