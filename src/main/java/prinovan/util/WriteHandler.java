package prinovan.util;

import java.io.IOException;

/**
 * A byte sink for one resource. Unlike WriteSetHandler, openResource takes no name or size.
 */
public interface WriteHandler {

    void openResource() throws IOException;
    void closeResource() throws IOException;

    /**
     * Write an array of bytes
     * @param b the bytes to be written
     * @throws IOException
     */
    void write(byte[] b) throws IOException;
    
    /**
     * Write a portion of an array of bytes
     * @param b the array containing the bytes to write
     * @param offset  the offset in bytes into the array
     * @param length  the number of bytes to write
     * @throws IOException
     */
    void write(byte[] b, int offset, int length) throws IOException;
}
