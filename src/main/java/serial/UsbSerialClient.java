/*
 * Opens the wired RC link over USB. It resolves the device to a supported channel list, opens the
 * device through UsbManager, and hands the connection to the first channel. It then starts the
 * shared wired client with a parser and an RCWrapper bound to that channel. closeLink undoes this
 * by closing the channel, which also closes the connection.
 */
package serial;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.selrevio.imagetransmission.config.SettingsConfig;
import com.selrevio.imagetransmission.contract.parser.WiredRcParserShort;
import com.selrevio.imagetransmission.log.Logcat;

import connect.WiredClient;
import girl.DeviceList;
import girl.UsbChannel;
import girl.UsbDriverFactory;
import rtsp2.RCWrapper;

import java.io.IOException;

/**
 * RC commands and video over the exclusive USB device, in V1 frames, on the device's first channel.
 */
public class UsbSerialClient extends WiredClient {
    private static final String TAG = "UsbSerialClient";

    private UsbChannel channel;

    public UsbSerialClient(Context context) {
        super(context, UsbDevice.class);
    }

    @Override
    protected boolean open(Object device) {
        DeviceList deviceList = UsbDriverFactory.getInstance().findDevice((UsbDevice) device);
        // A null list or an empty one means the device is not supported.
        if (deviceList == null || deviceList.getDevices().isEmpty()) {
            Logcat.e(TAG, "open, unsupported device: " + device);
            return false;
        }
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbDeviceConnection connection = null;
        try {
            connection = usbManager.openDevice((UsbDevice) device);
        } catch (SecurityException e) {
            Logcat.e(TAG, "open, no permission for " + device, e);
        }
        if (connection == null) {
            Logcat.e(TAG, "open, openDevice failed: " + device);
            return false;
        }
        UsbChannel usbChannel = deviceList.getDevices().get(0);
        try {
            usbChannel.open(connection);
        } catch (IOException e) {
            Logcat.e(TAG, "open, channel failed", e);
            // The channel did not take over the connection, so it is closed here.
            connection.close();
            return false;
        }
        // Stored before start so that closeLink can close it.
        channel = usbChannel;
        start(new WiredRcParserShort(context, SettingsConfig.getDecodeType(context)),
                parser -> new RCWrapper(parser, usbChannel));
        return true;
    }

    @Override
    protected void closeLink() {
        if (channel != null) {
            channel.close();
            // Cleared so a second closeLink does nothing.
            channel = null;
        }
    }

    @Override
    protected String getName(Object device) {
        return ((UsbDevice) device).getDeviceName();
    }
}
