/*
 * Declares the calls made on a stream client: surface lifecycle and availability, connection info,
 * the authentication notice, a decode-config listener, a Resettable listener, a name and release,
 * on top of FrameSource.
 */
package app.client;

import android.view.Surface;

import com.selrevio.imagetransmission.decoder.IDecodeConfigListener;

import fantastic.Resettable;
import connect.ConnAttribute;
import month.FrameSource;

public interface StreamController extends FrameSource {

    Surface getSurface();

    void onSurfaceCreated(Surface surface);

    void onSurfaceDestroyed(Surface surface);

    boolean isSurfaceAvailable();

    ConnAttribute getConnectionInfo();

    void onAuthenticated();

    void setDecodeConfigListener(IDecodeConfigListener decodeConfigListener);

    String getName();

    void setRcListener(Resettable rcListener);

    void release();
}
