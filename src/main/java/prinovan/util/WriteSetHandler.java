package prinovan.util;

import java.io.IOException;

/**
 * openResource takes a name and a size, so one handler can write several resources in turn. finish
 * alone throws no IOException.
 */
public interface WriteSetHandler {

    void initialize() throws IOException;
    void finish();
    void openResource(String resourceName, long resourceSize) throws IOException;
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
