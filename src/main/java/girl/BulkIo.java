/*
 * Reads and writes whole byte buffers over a link; each call takes a timeout in milliseconds and
 * returns an int.
 */
package girl;

import java.io.IOException;

/**
 * A byte link that the wrappers read and write in bulk; timeouts are in milliseconds.
 */
public interface BulkIo {

    int readBulk(byte[] buffer, int timeout) throws IOException;

    int writeBulk(byte[] buffer, int timeout) throws IOException;
}
