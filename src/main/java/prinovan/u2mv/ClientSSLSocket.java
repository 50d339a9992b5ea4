/*
 * Opens TLS connections to the server, trusting only the certificates in a JKS keystore file. The
 * SSLContext is built in the constructor, so a missing or unreadable keystore fails when the
 * object is created rather than at connect. connect then creates the socket from that context and
 * hands it to the inherited init, just as the plain ClientSocket does.
 */
package prinovan.u2mv;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

class ClientSSLSocket extends ClientSocket
{
    static final SecureRandom random = Security.getRandom();
    
    private SSLContext context;
    
    ClientSSLSocket(ConnectionMechanism mechanism, String host, int port,
		    int timeout, String serverKeyStore)
    {
	super(mechanism, host, port, timeout);
	getSecurityContext(serverKeyStore);
    }

    /**
     * Passes null key managers, so no client certificate is offered. IOExceptions, such as a
     * missing file, keep their own message. Any other exception is reported as a context failure.
     */
    private void getSecurityContext(String serverKeyStore)
    {
	try {
	    KeyStore serverKey = KeyStore.getInstance("JKS");

	    serverKey.load(new FileInputStream(serverKeyStore),
			   "public".toCharArray());

	    TrustManagerFactory tmf =
			      TrustManagerFactory.getInstance("SunX509");
	    tmf.init(serverKey);

	    TrustManager trustManagers[] = tmf.getTrustManagers();
	    
	    context = SSLContext.getInstance("TLS");

	    context.init(null, trustManagers, random);
	}
	catch (IOException exc) {
	    throw new ConnectionFault(exc.getMessage(), exc);
	}
	catch (Exception exc) {
	    throw new ConnectionFault("Unable to create security context.", 
				      exc);
	}
    }
    
    void connect()
    {
	try {
	    SSLSocketFactory sf = context.getSocketFactory();
	    SSLSocket socket = (SSLSocket) sf.createSocket(host, port);

	    // Limits the handshake to TLS 1.3 and 1.2.
	    socket.setEnabledProtocols(new String[] { "TLSv1.3", "TLSv1.2" });
	    init(socket);
	}
	catch (IOException ioe) {
	    throw new ConnectionFault("Failed to connect to host " + host
					+ " on port " + port, ioe);
	}
    }
}
