/*
 * Common interface of every link the app drives, wired or wireless. A link receives the display
 * surfaces, the listeners for RC protocol, OSD, decode config and frames, and playback events, and
 * it reports per-stream attributes. Surface and listener calls may come before any connection
 * exists; WiredClient keeps them and hands them to each new parser.
 */
package connect;

import android.view.Surface;

import com.selrevio.imagetransmission.connection.FrameListener;
import com.selrevio.imagetransmission.contract.protocol.IRCProtocolListener;
import com.selrevio.imagetransmission.contract.protocol.osd.IOSDInfoListener;
import com.selrevio.imagetransmission.decoder.IDecodeConfigListener;

import java.util.List;

/**
 * One link that ConnectionManager drives. onSecondSurfaceCreated / onSecondSurfaceDestroyed carry
 * a second surface where the link has one. connect and disconnect take the attached USB accessory
 * or device; a link that needs neither ignores them.
 */
public interface ConnectManager {

    void onSurfaceCreated(Surface surface);

    Surface getSurface();

    void onSurfaceDestroyed(Surface surface);

    void onSecondSurfaceCreated(Surface surface);

    void onSecondSurfaceDestroyed(Surface surface);

    boolean isSurfaceAvailable();

    void setProtocolListener(IRCProtocolListener protocolListener);

    void setDecodeConfigListener(IDecodeConfigListener decodeConfigListener);

    void setOsdInfoListener(IOSDInfoListener osdInfoListener);

    void setFrameListener(FrameListener frameListener);

    /**
     * One entry per active stream; WiredClient returns an empty list while disconnected.
     */
    List<ConnAttribute> getAttributes();

    void onPlaybackChanged(Object mediaFile);

    void onPlaybackEvent(Object event);

    /**
     * The connected device, or null when there is none.
     */
    Object getDevice();

    default void connect(Object device) {
    }

    default void disconnect(Object device) {
    }

    void release();
}
