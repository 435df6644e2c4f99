/*
 * Base for USB links that keeps the surface and listeners across connections. connect checks the
 * device type, closes any current link and calls the subclass's open, which opens the device and
 * calls start. start passes the cached surface and listeners to the new parser and builds its
 * wrapper. close releases the wrapper, then the parser, then calls closeLink and clears the
 * device; release also drops the cached surface and listeners. Setters store a value and forward
 * it to the live parser, so it reaches both the current parser and every later one.
 */
package connect;

import android.content.Context;
import android.view.Surface;

import com.selrevio.imagetransmission.connection.FrameListener;
import com.selrevio.imagetransmission.contract.parser.WiredRCParser;
import com.selrevio.imagetransmission.contract.protocol.IRCProtocolListener;
import com.selrevio.imagetransmission.contract.protocol.osd.IOSDInfoListener;
import com.selrevio.imagetransmission.decoder.IDecodeConfigListener;
import com.selrevio.imagetransmission.log.Logcat;

import rtsp2.BaseWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * A USB link: RC commands and video through one WiredRCParser and its wrapper per connection. The
 * surface and listeners are kept across connections and handed to each new parser.
 */
public abstract class WiredClient implements ConnectManager {
    private static final String TAG = "WiredClient";

    protected final Context context;
    /**
     * connect ignores targets that are not of this class.
     */
    private final Class<?> deviceType;
    /**
     * Set only when open succeeds, so after a failed open it stays null and a later connect to the
     * same device tries again.
     */
    private Object device;
    private WiredRCParser parser;
    private BaseWrapper wrapper;

    private Surface surface;
    private IRCProtocolListener protocolListener;
    private IDecodeConfigListener decodeConfigListener;
    private IOSDInfoListener osdInfoListener;
    private FrameListener frameListener;

    protected WiredClient(Context context, Class<?> deviceType) {
        this.context = context;
        this.deviceType = deviceType;
    }

    /**
     * Opens the link to the device and builds its parser and wrapper with start(); returns false
     * when the device can't be opened.
     */
    protected abstract boolean open(Object device);

    /** Closes what open opened, after the wrapper and the parser are released. */
    protected abstract void closeLink();

    /** The name of the device in the connection attributes. */
    protected abstract String getName(Object device);

    /**
     * Hands the cached surface and listeners to the new parser, then starts reading with the
     * wrapper that the factory builds around it.
     */
    protected void start(WiredRCParser newParser, Function<WiredRCParser, BaseWrapper> wrapperFactory) {
        // Listeners and surface go in before the wrapper is built, so the first frames read
        // already find them.
        newParser.setCyraRiaListener(protocolListener);
        newParser.setOsdListener(osdInfoListener);
        newParser.setDecodeConfigListener(decodeConfigListener);
        newParser.setFrameListener(frameListener);
        if (surface != null) {
            newParser.onSurfaceCreate(surface);
        }
        parser = newParser;
        wrapper = wrapperFactory.apply(newParser);
    }

    /**
     * Opens the device and starts reading it. Another device already open is closed first; the
     * same one, or one of another type, is left as it is.
     */
    @Override
    public void connect(Object target) {
        // Comparing with the current device makes a repeat connect a no-op; a null target fails
        // isInstance and is ignored as well.
        if (!deviceType.isInstance(target) || target.equals(device)) {
            Logcat.w(TAG, "connect, nothing new to connect: " + target);
            return;
        }
        // Runs even when nothing is open, so a subclass's closeLink is also called with nothing to
        // close.
        close();
        // On failure the old link is already closed and device stays null.
        if (open(target)) {
            device = target;
            Logcat.d(TAG, "connected: " + getName(target));
        }
    }

    /** Closes the link if it is to this device. */
    @Override
    public void disconnect(Object target) {
        // A null target while nothing is connected also ends here.
        if (device == null || !device.equals(target)) {
            Logcat.w(TAG, "disconnect, not connected to " + target);
            return;
        }
        close();
    }

    private void close() {
        // The wrapper is released before the parser it feeds, and both before closeLink closes the
        // device under them.
        if (wrapper != null) {
            wrapper.release();
            wrapper = null;
        }
        if (parser != null) {
            parser.release();
            parser = null;
        }
        closeLink();
        device = null;
    }

    @Override
    public void release() {
        // close runs first, so the parser is released before the cached surface is dropped; a
        // later connect still works, but without surface or listeners.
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
        if (parser != null) parser.onSurfaceCreate(surface);
    }

    @Override
    public Surface getSurface() {
        return surface;
    }

    @Override
    public void onSurfaceDestroyed(Surface surface) {
        // Cleared before the parser is told, so isSurfaceAvailable returns false from here until a
        // new surface arrives.
        this.surface = null;
        if (parser != null) parser.onSurfaceDestroy(surface);
    }

    @Override
    public void onSecondSurfaceCreated(Surface surface) {
    }

    @Override
    public void onSecondSurfaceDestroyed(Surface surface) {
    }

    @Override
    public boolean isSurfaceAvailable() {
        // Read once into a local so the null check and the call use the same parser.
        WiredRCParser current = parser;
        // False with no surface; with a surface but no parser yet it is true.
        return surface != null && (current == null || current.isSurfaceAvailable());
    }

    @Override
    public void setProtocolListener(IRCProtocolListener protocolListener) {
        this.protocolListener = protocolListener;
        if (parser != null) parser.setCyraRiaListener(protocolListener);
    }

    @Override
    public void setDecodeConfigListener(IDecodeConfigListener decodeConfigListener) {
        this.decodeConfigListener = decodeConfigListener;
        if (parser != null) parser.setDecodeConfigListener(decodeConfigListener);
    }

    @Override
    public void setOsdInfoListener(IOSDInfoListener osdInfoListener) {
        this.osdInfoListener = osdInfoListener;
        if (parser != null) parser.setOsdListener(osdInfoListener);
    }

    @Override
    public void setFrameListener(FrameListener frameListener) {
        this.frameListener = frameListener;
        if (parser != null) parser.setFrameListener(frameListener);
    }

    /**
     * One entry while connected, empty otherwise; the received bytes are those since the previous
     * call.
     */
    @Override
    public List<ConnAttribute> getAttributes() {
        List<ConnAttribute> attributes = new ArrayList<>();
        // Each field is read once into a local so the checks and the calls see the same objects.
        Object current = device;
        WiredRCParser currentParser = parser;
        BaseWrapper currentWrapper = wrapper;
        // All three are set together only once open has succeeded, so a half-built link reports
        // nothing.
        if (current != null && currentParser != null && currentWrapper != null) {
            // takeReceivedBytes restarts the count, so each call reports only the bytes since the
            // previous one.
            attributes.add(new ConnAttribute(getName(current), currentParser.getLossCount(),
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
