/*
 * Wraps a socket in buffered streams for a ConnectionMechanism: reads fill exact byte counts,
 * writes stay buffered until flushOutput, and I/O failures drop the connection through the
 * mechanism before throwing. The socket is given at construction or later through init, and only
 * one can be held at a time. close releases the streams and the socket and resets them to null.
 */
package prinovan.u2mv;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.concurrent.CancellationException;

class SocketConnection {

    // ConnectionMechanism is notified in case of connection failure
    ConnectionMechanism mechanism;
    /**
     * Milliseconds; applied as the socket read timeout, and also bounds the end-of-stream retries
     * in readSocket.
     */
    int timeout;

    // buffered components of socket
    private Socket sock = null;
    private BufferedOutputStream output = null;
    private BufferedInputStream input = null;

    SocketConnection(ConnectionMechanism mechanism, Socket sock, int timeout){
        this(mechanism, timeout);
        init(sock);
    }

    SocketConnection(ConnectionMechanism mechanism, int timeout){
        this.mechanism = mechanism; 	
        this.timeout = timeout;
    }

    /**
     * Returns the previous value so a caller can restore it; init must have run first, because the
     * socket option is set at once.
     */
    int setTimeout(int timeout){
        int currentTimeout = this.timeout;
        this.timeout = timeout;
        setSocketTimeout();
        return currentTimeout;
    }

    int getTimeout(){
        return timeout;
    }

    String getAddress(){
        return sock.getInetAddress().getHostAddress();
    }

    int getPort(){
        return sock.getPort();
    }

    void init(Socket sock){
        // A second socket is rejected while one is held; after close, sock is null and init
        // accepts a new one.
        if (this.sock == null){
            this.sock = sock;
            setSocketTimeout();
            try {
                input = new BufferedInputStream(sock.getInputStream());		
            } catch (IOException e){
                throw new ConnectionFault("Failure creating input stream", e);
            }
            try {
                output = new BufferedOutputStream(sock.getOutputStream());
            } catch (IOException e){
                throw new ConnectionFault("Failure creating output stream", e);
            }
        } else {
            throw new UnsupportedOperationException("Socket already defined.");
        }
    }

    // assumes called when socket is not in use!
    void close(){
        // Each close is tried on its own and its IOException ignored, so a failure on one stream
        // does not stop the other stream or the socket from closing.
        try {
            if (input != null){
                input.close();
            }
        } catch (IOException e){
        }
        input = null;
        try {
            if (output != null){
                output.close();
            }
        } catch (IOException e){
            // would exception keep us from closing socket?
        }
        output = null;
        try {
            if (sock != null){
                sock.close();
            }
        } catch (IOException e){
            // would exception keep us from closing socket?
        }
        sock = null;
    }

    int readSocket(byte[] data, int off, int len){
        if (len < 0){
            throw new IndexOutOfBoundsException("Index: "+len);
        }
        int bytes = 0;		
        try {
            long startTime = System.currentTimeMillis();
            // Loops until exactly len bytes are in, since one read may return fewer.
            while (bytes < len){
                int count = input.read(data, off + bytes, len - bytes);
                // At end of stream, sleeps 500 ms and retries until more than timeout ms have
                // passed since the read began, then drops the connection; with timeout 3000 that
                // is roughly six sleeps.
                if (count < 0){ // should this ever happen?
                    long currTime = System.currentTimeMillis();
                    if (currTime - timeout > startTime){
                        disconnect();
                        throw new ConnectionTimeout("Timeout waiting for packet");
                    }
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e){
                        // An interrupt drops the connection and reports cancellation.
                        disconnect();
                        throw new CancellationException(
                                Thread.currentThread().getName() + " Interrupted.");
                    }
                } else {
                    bytes += count;
                }
            }

            return bytes;

        } catch (SocketTimeoutException to){
            throw new ConnectionTimeout(to.getMessage()); 
        } catch (IOException e){
            disconnect();
            throw new ConnectionFault(e.getMessage(), e);
        }
    }  

    void writeSocket(byte[] data){
        writeSocket(data, data.length);
    }

    void writeSocket(byte[] data, int len){
        try {

            // Only fills the buffer; bytes reach the socket on flushOutput or when the buffer
            // fills.
            output.write(data, 0, len);

        } catch (IOException e) {
            disconnect();
            throw new ConnectionFault("Error writing to output stream", e);
        }
    }

    void discardInput(){
        try {
            // Skips only the bytes available without blocking, not anything still in transit.
            input.skip(input.available());
        } catch (IOException e) {
            disconnect();
            throw new ConnectionFault("Error flushing output stream", e);
        }
    }

    void flushOutput(){
        try {

            output.flush();

        } catch (IOException e) {
            disconnect();
            throw new ConnectionFault(
                    "Error flushing output stream: " + e.getMessage(), e);
        }
    }

    private void setSocketTimeout(){
        try {
            sock.setSoTimeout(timeout); // milliseconds
        } catch (SocketException e){
            throw new ConnectionFault("Protocol error setting socket timeout", e);
        }			
    }

    private void disconnect(){
        mechanism.drop();
    }

}
