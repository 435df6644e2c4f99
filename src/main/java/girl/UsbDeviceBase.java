/*
 * Base state for a USB channel: the device and port number passed in, a connection that starts as
 * null, and separate locks for reads and writes. It also holds two buffers, allocated once per
 * instance so that transfers can reuse them.
 */
package girl;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

abstract class UsbDeviceBase implements UsbChannel {

    protected final UsbDevice device;

    protected final int portNumber;

    protected UsbDeviceConnection connection = null;

    protected final Object readLock = new Object();

    protected final Object writeLock = new Object();

    protected byte[] readBuffer;

    protected byte[] writeBuffer;

    public UsbDeviceBase(UsbDevice device, int portNumber) {
        this.device = device;
        this.portNumber = portNumber;

        // The read buffer is 100 * 2048 = 204800 bytes and the write buffer is 16 * 1024 = 16384
        // bytes.
        int bufSize = 100 * 2048;
        int cmdBufSize = 16 * 1024;
        readBuffer = new byte[bufSize];
        writeBuffer = new byte[cmdBufSize];

    }


    @Override
    public String toString() {
        return String.format("<%s device_name=%s device_id=%s port_number=%s>",
                getClass().getSimpleName(), device.getDeviceName(), device.getDeviceId(), portNumber);
    }
}
