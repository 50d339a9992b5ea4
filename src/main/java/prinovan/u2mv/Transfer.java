/*
 * Holds the shared state of one transfer: class, connection, direction and flow control. The
 * constructors differ only in flow control: always built with limit 0, built only for a positive
 * limit and otherwise null, or supplied and required non-null, with the direction taken from it.
 */
package prinovan.u2mv;

abstract class Transfer {
	final String transferClass;
	final ConnectionMechanism connector;
	final TransferType type;
	final FlowControl flowControl;
	
	enum TransferType {SEND, RECEIVE}
	
	Transfer(ConnectionMechanism connector, String transferClass, TransferType type) {
		this.transferClass = transferClass;
		this.connector = connector;
		this.type = type;
		this.flowControl = new FlowControl(0, type);
	}
	
	Transfer(ConnectionMechanism connector, String transferClass, TransferType type, int flowLimit) {
		this.transferClass = transferClass;
		this.connector = connector;
		this.type = type;
		this.flowControl = flowLimit > 0 ? new FlowControl(flowLimit, type) : null;
	}
	
	Transfer(ConnectionMechanism connector, String transferClass, FlowControl flowControl) {
		if (flowControl == null) {
			throw new IllegalArgumentException("flowControl is null.");
		}
		this.transferClass = transferClass;
		this.connector = connector;
		this.type = flowControl.transferType;
		this.flowControl = flowControl;
	}
	
	abstract String transferName();
}
