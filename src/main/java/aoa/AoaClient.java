/*
 * Opens a USB accessory through the system UsbManager and runs the RC and video link over its file
 * descriptor. WiredClient.connect calls closeLink and then open. open wraps the descriptor's input
 * and output streams in one WirelessPort and hands a WiredRcParserLong to start, whose factory
 * builds an RCWrapperV2 over that port. closeLink undoes this in reverse order: first the port,
 * then the descriptor.
 */
package aoa;

import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import com.selrevio.imagetransmission.config.SettingsConfig;
import com.selrevio.imagetransmission.contract.parser.WiredRcParserLong;
import com.selrevio.imagetransmission.log.Logcat;

import connect.WiredClient;
import girl.WirelessPort;
import rtsp2.RCWrapperV2;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * RC commands and video over an AOA accessory, in V2 frames.
 */
public class AoaClient extends WiredClient {
    private static final String TAG = "AoaClient";

    /**
     * Held from a successful open until closeLink; both streams of port are built on its file
     * descriptor.
     */
    private ParcelFileDescriptor descriptor;
    private WirelessPort port;

    public AoaClient(Context context) {
        super(context, UsbAccessory.class);
    }

    @Override
    protected boolean open(Object device) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        try {
            // openAccessory throws SecurityException when the app lacks permission; the catch
            // leaves descriptor null, so the check below returns false.
            descriptor = usbManager.openAccessory((UsbAccessory) device);
        } catch (SecurityException e) {
            Logcat.e(TAG, "open, no permission for " + device, e);
        }
        // WiredClient.connect runs closeLink before open, so descriptor is null here unless
        // openAccessory just returned one.
        if (descriptor == null) {
            Logcat.e(TAG, "open, openAccessory failed: " + device);
            return false;
        }
        port = new WirelessPort(new FileInputStream(descriptor.getFileDescriptor()),
                new FileOutputStream(descriptor.getFileDescriptor()));
        // The decode type is read from the settings on every open, so a changed setting applies
        // from the next connection.
        start(new WiredRcParserLong(context, SettingsConfig.getDecodeType(context)),
                parser -> new RCWrapperV2(parser, port));
        return true;
    }

    @Override
    protected void closeLink() {
        // The port is released before the descriptor under its streams is closed.
        if (port != null) {
            port.release();
            port = null;
        }
        if (descriptor != null) {
            try {
                descriptor.close();
            } catch (IOException e) {
                Logcat.e(TAG, "close accessory", e);
            }
            descriptor = null;
        }
    }

    @Override
    protected String getName(Object device) {
        // The accessory model is the name shown in the connection attributes and logs.
        return ((UsbAccessory) device).getModel();
    }
}
