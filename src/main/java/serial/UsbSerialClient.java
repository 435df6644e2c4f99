package serial;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.view.Surface;

import com.selrevio.imagetransmission.config.SettingsConfig;
import com.selrevio.imagetransmission.connection.FrameListener;
import com.selrevio.imagetransmission.contract.parser.WiredRCParser;
import com.selrevio.imagetransmission.contract.parser.WiredRcParserShort;
import com.selrevio.imagetransmission.contract.protocol.IRCProtocolListener;
import com.selrevio.imagetransmission.contract.protocol.osd.IOSDInfoListener;
import com.selrevio.imagetransmission.decoder.IDecodeConfigListener;
import com.selrevio.imagetransmission.log.Logcat;

import connect.ConnAttribute;
import connect.ConnectManager;
import girl.DeviceList;
import girl.UsbChannel;
import girl.UsbDriverFactory;
import rtsp2.RCWrapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * RC commands and video over the exclusive USB device, in V1 frames. The surface and listeners are
 * kept across connections: each connect builds a new parser and hands them to it.
 */
public class UsbSerialClient implements ConnectManager {
    private static final String TAG = "UsbSerialClient";

    private final Context context;

    private UsbDevice device;
    private UsbChannel channel;
    private WiredRCParser parser;
    private RCWrapper wrapper;

    private Surface surface;
    private IRCProtocolListener protocolListener;
    private IDecodeConfigListener decodeConfigListener;
    private IOSDInfoListener osdInfoListener;
    private FrameListener frameListener;

    public UsbSerialClient(Context context) {
        this.context = context;
    }

    /**
     * Opens the device's first channel and starts reading it. Another device already open is
     * closed first; the same one is left as it is.
     */
    @Override
    public void connect(Object device) {
        if (!(device instanceof UsbDevice)) {
            Logcat.w(TAG, "connect, not a usb device: " + device);
            return;
        }
        UsbDevice target = (UsbDevice) device;
        if (target.equals(this.device)) {
            Logcat.w(TAG, "connect, already connected: " + target.getDeviceName());
            return;
        }
        close();
        DeviceList deviceList = UsbDriverFactory.getInstance().findDevice(target);
        if (deviceList == null || deviceList.getDevices().isEmpty()) {
            Logcat.e(TAG, "connect, unsupported device: " + target);
            return;
        }
        UsbChannel usbChannel = deviceList.getDevices().get(0);
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbDeviceConnection connection;
        try {
            connection = usbManager.openDevice(target);
        } catch (SecurityException e) {
            Logcat.e(TAG, "connect, no permission for " + target.getDeviceName(), e);
            return;
        }
        if (connection == null) {
            Logcat.e(TAG, "connect, openDevice failed: " + target.getDeviceName());
            return;
        }
        try {
            usbChannel.open(connection);
        } catch (IOException e) {
            Logcat.e(TAG, "connect, open channel failed", e);
            connection.close();
            return;
        }
        channel = usbChannel;
        parser = new WiredRcParserShort(context, SettingsConfig.getDecodeType(context));
        parser.setCyraRiaListener(protocolListener);
        parser.setOsdListener(osdInfoListener);
        parser.setDecodeConfigListener(decodeConfigListener);
        parser.setFrameListener(frameListener);
        if (surface != null) {
            parser.onSurfaceCreate(surface);
        }
        wrapper = new RCWrapper(parser, channel);
        this.device = target;
        Logcat.d(TAG, "connected: " + target.getDeviceName());
    }

    /**
     * Closes the link if it is to this device.
     */
    @Override
    public void disconnect(Object device) {
        if (this.device == null || !this.device.equals(device)) {
            Logcat.w(TAG, "disconnect, not connected to " + device);
            return;
        }
        close();
    }

    private void close() {
        if (wrapper != null) {
            wrapper.release();
            wrapper = null;
        }
        if (parser != null) {
            parser.release();
            parser = null;
        }
        if (channel != null) {
            channel.close();
            channel = null;
        }
        if (device != null) {
            Logcat.d(TAG, "disconnected: " + device.getDeviceName());
            device = null;
        }
    }

    @Override
    public void release() {
        close();
        surface = null;
        protocolListener = null;
        decodeConfigListener = null;
        osdInfoListener = null;
        frameListener = null;
    }

    @Override
    public Object getDevice() {
        return device;
    }

    @Override
    public void onSurfaceCreated(Surface surface) {
        this.surface = surface;
        if (parser != null) {
            parser.onSurfaceCreate(surface);
        }
    }

    @Override
    public Surface getSurface() {
        return surface;
    }

    @Override
    public void onSurfaceDestroyed(Surface surface) {
        this.surface = null;
        if (parser != null) {
            parser.onSurfaceDestroy(surface);
        }
    }

    @Override
    public void onSurfaceChanged(Surface surface) {
    }

    @Override
    public void onSurfaceUpdated(Surface surface) {
    }

    @Override
    public boolean isSurfaceAvailable() {
        WiredRCParser current = parser;
        return current == null || current.isSurfaceAvailable();
    }

    @Override
    public void setProtocolListener(IRCProtocolListener protocolListener) {
        this.protocolListener = protocolListener;
        if (parser != null) {
            parser.setCyraRiaListener(protocolListener);
        }
    }

    @Override
    public void setDecodeConfigListener(IDecodeConfigListener decodeConfigListener) {
        this.decodeConfigListener = decodeConfigListener;
        if (parser != null) {
            parser.setDecodeConfigListener(decodeConfigListener);
        }
    }

    @Override
    public void setOsdInfoListener(IOSDInfoListener osdInfoListener) {
        this.osdInfoListener = osdInfoListener;
        if (parser != null) {
            parser.setOsdListener(osdInfoListener);
        }
    }

    @Override
    public void setFrameListener(FrameListener frameListener) {
        this.frameListener = frameListener;
        if (parser != null) {
            parser.setFrameListener(frameListener);
        }
    }

    /**
     * One entry, named after the device, while connected; empty otherwise. The received bytes are
     * those since the previous call.
     */
    @Override
    public List<ConnAttribute> getAttributes() {
        List<ConnAttribute> attributes = new ArrayList<>();
        UsbDevice current = device;
        WiredRCParser currentParser = parser;
        RCWrapper currentWrapper = wrapper;
        if (current != null && currentParser != null && currentWrapper != null) {
            attributes.add(new ConnAttribute(current.getDeviceName(), currentParser.getLossCount(),
                    currentParser.getSeq(), currentParser.getFrameSize(), currentWrapper.takeReceivedBytes()));
        }
        return attributes;
    }

    @Override
    public void onPlaybackChanged(Object mediaFile) {
    }

    @Override
    public void onPlaybackEvent(Object event) {
    }
}
