package girl;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

/**
 * One bulk channel of a USB device. It reads and writes only between open and close.
 */
public interface UsbChannel extends BulkIo {

    /**
     * Claims the channel's interface on a connection that UsbManager.openDevice returned. From
     * then on the channel owns the connection, and close() closes it.
     */
    void open(UsbDeviceConnection connection) throws IOException;

    /**
     * Releases the interface and closes the connection. Calling it again, or before open, does
     * nothing.
     */
    void close();
}
