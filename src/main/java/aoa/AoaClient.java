package aoa;

import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;
import android.view.Surface;

import com.selrevio.imagetransmission.config.SettingsConfig;
import com.selrevio.imagetransmission.connection.FrameListener;
import com.selrevio.imagetransmission.contract.parser.WiredRCParser;
import com.selrevio.imagetransmission.contract.parser.WiredRcParserLong;
import com.selrevio.imagetransmission.contract.protocol.IRCProtocolListener;
import com.selrevio.imagetransmission.contract.protocol.osd.IOSDInfoListener;
import com.selrevio.imagetransmission.decoder.IDecodeConfigListener;
import com.selrevio.imagetransmission.log.Logcat;

import connect.ConnAttribute;
import connect.ConnectManager;
import girl.WirelessPort;
import rtsp2.RCWrapperV2;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * RC commands and video over an AOA accessory, in V2 frames. The surface and listeners are kept
 * across connections: each connect builds a new parser and hands them to it.
 */
public class AoaClient implements ConnectManager {
    private static final String TAG = "AoaClient";

    private final Context context;

    private UsbAccessory accessory;
    private ParcelFileDescriptor descriptor;
    private WirelessPort port;
    private WiredRCParser parser;
    private RCWrapperV2 wrapper;

    private Surface surface;
    private IRCProtocolListener protocolListener;
    private IDecodeConfigListener decodeConfigListener;
    private IOSDInfoListener osdInfoListener;
    private FrameListener frameListener;

    public AoaClient(Context context) {
        this.context = context;
    }

    /**
     * Opens the accessory and starts reading it. Another accessory already open is closed first;
     * the same one is left as it is.
     */
    @Override
    public void connect(Object device) {
        if (!(device instanceof UsbAccessory)) {
            Logcat.w(TAG, "connect, not an accessory: " + device);
            return;
        }
        UsbAccessory target = (UsbAccessory) device;
        if (target.equals(accessory)) {
            Logcat.w(TAG, "connect, already connected: " + target);
            return;
        }
        close();
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        ParcelFileDescriptor fd;
        try {
            fd = usbManager.openAccessory(target);
        } catch (SecurityException e) {
            Logcat.e(TAG, "connect, no permission for " + target, e);
            return;
        }
        if (fd == null) {
            Logcat.e(TAG, "connect, openAccessory failed: " + target);
            return;
        }
        descriptor = fd;
        port = new WirelessPort(new FileInputStream(fd.getFileDescriptor()),
                new FileOutputStream(fd.getFileDescriptor()));
        parser = new WiredRcParserLong(context, SettingsConfig.getDecodeType(context));
        parser.setCyraRiaListener(protocolListener);
        parser.setOsdListener(osdInfoListener);
        parser.setDecodeConfigListener(decodeConfigListener);
        parser.setFrameListener(frameListener);
        if (surface != null) {
            parser.onSurfaceCreate(surface);
        }
        wrapper = new RCWrapperV2(parser, port);
        accessory = target;
        Logcat.d(TAG, "connected: " + target);
    }

    /**
     * Closes the link if it is to this accessory.
     */
    @Override
    public void disconnect(Object device) {
        if (accessory == null || !accessory.equals(device)) {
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
        if (accessory != null) {
            Logcat.d(TAG, "disconnected: " + accessory);
            accessory = null;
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
        return accessory;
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
     * One entry, named after the accessory's model, while connected; empty otherwise. The received
     * bytes are those since the previous call.
     */
    @Override
    public List<ConnAttribute> getAttributes() {
        List<ConnAttribute> attributes = new ArrayList<>();
        UsbAccessory current = accessory;
        WiredRCParser currentParser = parser;
        RCWrapperV2 currentWrapper = wrapper;
        if (current != null && currentParser != null && currentWrapper != null) {
            attributes.add(new ConnAttribute(current.getModel(), currentParser.getLossCount(),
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
