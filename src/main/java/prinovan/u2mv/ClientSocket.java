package prinovan.u2mv;

import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;

/**
 * Sets up a connection to a Universe server and provides socket I/O functions.
 */
class ClientSocket extends SocketConnection
{
    final String host;
    final int port;

    ClientSocket(ConnectionMechanism mechanism, String host, int port,
		 int timeout)
    {
	super(mechanism, timeout);
	this.host = host;
	this.port = port;
    }

    /**
     * Connects to a U2 Database Server.
     * Used by methods that require a connection.
     * @throws ConnectionFault if something goes wrong.
     */
    void connect() 
    {
	try {
	    init(new Socket(host, port));
	}
	catch (ConnectException ce) {
	    throw new ConnectionFault("Connection refused by host " + host +
					" on port " + port);
	}
	catch (IOException ioe) {
	    throw new ConnectionFault("Failed to connect to host " + host + 
					" on port " + port, ioe);
	}
    }
}
