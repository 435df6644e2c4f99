/*
 * Describes the one USB device this program drives and opens its bulk link. The constructor builds
 * a single channel, and getWhiteList lists the vendor and product ids it accepts. BulkChannel does
 * the I/O: open picks endpoints, claims the interface and prepares a read request; readBulk and
 * writeBulk move bytes under separate locks; close tears the link down. Reads and writes throw
 * once the connection field is null, which close sets.
 */
package girl;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import com.selrevio.imagetransmission.log.Logcat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The exclusive USB device: one channel over the first interface that has both a bulk IN and a
 * bulk OUT endpoint.
 */
public class SupportedDevice implements DeviceList {
    private static final String TAG = "SupportedDevice";

    private final List<UsbChannel> channels;

    public SupportedDevice(UsbDevice device) {
        // singletonList cannot change, so getDevices always returns this one channel, at port 0.
        channels = Collections.singletonList(new BulkChannel(device, 0));
    }

    /**
     * vendor id -> supported product ids
     */
    public static Map<Integer, int[]> getWhiteList() {
        // A single vendor entry with one product id; the map cannot be modified.
        return Collections.singletonMap(0x0485, new int[]{0x5742});
    }

    @Override
    public List<UsbChannel> getDevices() {
        return channels;
    }

    private static class BulkChannel extends UsbDeviceBase {
        private UsbInterface usbInterface;
        private UsbEndpoint readEndpoint;
        private UsbEndpoint writeEndpoint;
        private UsbRequest readRequest;

        BulkChannel(UsbDevice device, int portNumber) {
            super(device, portNumber);
        }

        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface candidate = device.getInterface(i);
                UsbEndpoint in = null;
                UsbEndpoint out = null;
                for (int j = 0; j < candidate.getEndpointCount(); j++) {
                    UsbEndpoint endpoint = candidate.getEndpoint(j);
                    // Control, interrupt and isochronous endpoints are skipped; within an
                    // interface the first bulk IN and the first bulk OUT are used.
                    if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        if (in == null) in = endpoint;
                    } else if (out == null) {
                        out = endpoint;
                    }
                }
                if (in != null && out != null) {
                    // Passing true forces the kernel driver off the interface. If the claim fails,
                    // the connection stays open and the caller must close it.
                    if (!connection.claimInterface(candidate, true)) {
                        throw new IOException("could not claim interface " + i + " of " + device.getDeviceName());
                    }
                    usbInterface = candidate;
                    readEndpoint = in;
                    // One UsbRequest on the IN endpoint serves every read.
                    readRequest = new UsbRequest();
                    readRequest.initialize(connection, in);
                    writeEndpoint = out;
                    // The connection is set last, so reads and writes still see null and throw
                    // until the endpoints and the request are ready.
                    this.connection = connection;
                    Logcat.d(TAG, "open, interface: " + i + ", " + this);
                    return;
                }
            }
            // Reached when no interface has bulk endpoints in both directions.
            throw new IOException("no bulk in/out endpoints on " + device.getDeviceName());
        }

        /**
         * Closing the read request ends a read in progress.
         */
        @Override
        public void close() {
            UsbDeviceConnection current;
            // Swapping under writeLock lets a write in progress finish; later writes find null and
            // throw, and a second close finds null and returns.
            synchronized (writeLock) {
                current = connection;
                connection = null;
            }
            if (current == null) return;
            readRequest.close();
            current.releaseInterface(usbInterface);
            current.close();
            Logcat.d(TAG, "close, " + this);
        }

        /**
         * Reads one transfer of at most a packet through the read request; returns the bytes read,
         * or 0 when the transfer failed.
         */
        @Override
        public int readBulk(byte[] buffer, int timeout) throws IOException {
            synchronized (readLock) {
                UsbDeviceConnection current = connection;
                if (current == null) throw new IOException("channel closed");
                // One read is capped at the endpoint's packet size, e.g. a 1024-byte buffer with
                // 512-byte packets reads at most 512; readBuffer must hold that many bytes, or
                // wrap throws.
                ByteBuffer target = ByteBuffer.wrap(readBuffer, 0, Math.min(buffer.length, readEndpoint.getMaxPacketSize()));
                // requestWait returns whichever request completes on the connection; any other
                // request, or a failed queue, counts as 0 bytes read.
                if (!readRequest.queue(target) || current.requestWait() != readRequest) return 0;
                // The completed request leaves target's position at the number of bytes received.
                System.arraycopy(readBuffer, 0, buffer, 0, target.position());
                return target.position();
            }
        }

        /**
         * Sends the whole buffer, in pieces of at most writeBuffer's size.
         */
        @Override
        public int writeBulk(byte[] buffer, int timeout) throws IOException {
            synchronized (writeLock) {
                if (connection == null) throw new IOException("channel closed");
                int offset = 0;
                while (offset < buffer.length) {
                    // Each pass copies at most writeBuffer.length bytes, e.g. 10000 bytes through
                    // a 4096-byte buffer go as 4096, 4096 and 1808 when each transfer is whole.
                    int length = Math.min(buffer.length - offset, writeBuffer.length);
                    System.arraycopy(buffer, offset, writeBuffer, 0, length);
                    int written = connection.bulkTransfer(writeEndpoint, writeBuffer, length, timeout);
                    if (written <= 0) {
                        throw new IOException("bulk write failed at " + offset + "/" + buffer.length);
                    }
                    // A short transfer moves offset only by what was sent, so the next pass sends
                    // the rest.
                    offset += written;
                }
                return offset;
            }
        }
    }
}
