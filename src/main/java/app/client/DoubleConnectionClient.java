/*
 * Builds one connection from up to two video stream clients and an optional rc client, and
 * presents them to callers as a single connection. Each video url picks a tunnelled or a direct
 * client. When both urls are given, the secondary client is created 100 ms after the primary one
 * on the main thread. Surfaces, frame listeners, the sink listener and the authenticated state are
 * cached in fields so that clients created later, by the deferred post or by updateUrl(), receive
 * them too. reset() marks the connection authenticated; if it has not been called 5 s after a
 * video client was set up, a failure toast is shown. The two streams' connect events reach the
 * outer listener merged into one, and their decode formats reach it as one array.
 */
package app.client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selrevio.imagetransmission.connection.ConnectionListener;
import com.selrevio.imagetransmission.connection.FrameListener;
import com.selrevio.imagetransmission.contract.protocol.IRCProtocolListener;
import com.selrevio.imagetransmission.contract.protocol.osd.IOSDInfoListener;
import com.selrevio.imagetransmission.decoder.DecodeFormat;
import com.selrevio.imagetransmission.decoder.IDecodeConfigListener;
import com.selrevio.imagetransmission.lib.R;
import com.selrevio.imagetransmission.log.Logcat;

import connect.ConnAttribute;
import connect.ConnectManager;
import fantastic.Resettable;
import month.CameraSettings;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * @see {@link #DoubleConnectionClient(Context, WirelessConfig, ConnectionListener)}
 */
public class DoubleConnectionClient implements ConnectManager, Resettable {

    private static final String TAG = "DoubleConnectionClient";
    /**
     * Null when the config or updateUrl() gave no primary url, so every use checks it first.
     */
    private StreamController primaryClient;
    private StreamController secondaryClient;
    private final WeakReference<Context> contextRef;
    /**
     * These two flags are written only by the two connection listeners below, which read the other
     * stream's flag to merge their events.
     */
    private boolean primaryConnected = false;
    private boolean secondaryConnected = false;
    /**
     * Surfaces handed in while their stream has no client yet; they are passed on when that client
     * is created.
     */
    private Surface primarySurface;
    private Surface secondarySurface;

    private RcClient rcClient;
    /**
     * Set true by reset() and false by release(); clients created while it is true get
     * onAuthenticated() at once instead of waiting for another reset().
     */
    private boolean started = false;
    private final ConnectionListener outConnectionListener;
    /**
     * Runs on the main looper; it carries the 5 s authentication timeout (what 100) and the
     * deferred creation of the secondary client.
     */
    private final ClientHandler handler;

    private CameraSettings sinkListener;
    private FrameListener primaryFrameListener;
    private FrameListener secondaryFrameListener;
    /**
     * Slot 0 holds the primary stream's latest format and slot 1 the secondary's; either stays
     * null until its stream reports.
     */
    private final DecodeFormat[] decodeFormats = new DecodeFormat[2];
    private IDecodeConfigListener decodeConfigListener;
    private IDecodeConfigListener primaryDecodeListener;
    private IDecodeConfigListener secondaryDecodeListener;
    /**
     * Held only when no rc client exists when setOsdInfoListener() is called; startRcClient()
     * hands it to the rc client it creates.
     */
    private IOSDInfoListener osdInfoListener;

    /**
     * An empty url in the config skips that client.
     */
    public DoubleConnectionClient(@NonNull Context context, @NonNull WirelessConfig wirelessConfig, ConnectionListener outConnectionListener) {
        String rtspUrl = wirelessConfig.getPrimaryUrl();
        String secondRtspUrl = wirelessConfig.getSecondaryUrl();
        String rcurl = wirelessConfig.getRcUrl();
        this.contextRef = new WeakReference<>(context);
        this.outConnectionListener = outConnectionListener;
        this.handler = new ClientHandler(new WeakReference<>(this));
        // Indices 0 and 1 are slots in decodeFormats, unlike the 1 and 2 that updateUrl() and
        // setFrameListener(int, ...) use.
        this.primaryDecodeListener = new DecodeFormatListener(new WeakReference<>(this), 0);
        this.secondaryDecodeListener = new DecodeFormatListener(new WeakReference<>(this), 1);

        if (!TextUtils.isEmpty(rtspUrl)) {
            // Only the tunnelled client gets this object as its rc listener; the direct client
            // does not.
            if (UrlMatcher.isTcpUrl(rtspUrl)) {
                this.primaryClient = new TunnelRtspClient(contextRef.get(), rtspUrl, primaryConnectionListener);
                primaryClient.setRcListener(this);
            } else {
                this.primaryClient = new DirectRtspClient(contextRef.get(), rtspUrl, primaryConnectionListener);
            }
            this.primaryClient.setDecodeConfigListener(primaryDecodeListener);
            if (this.sinkListener != null) {
                this.primaryClient.addListener(this.sinkListener);
            }
            if (primaryFrameListener != null) {
                this.primaryClient.addFrameListener(primaryFrameListener);
            }
            // Arms the authentication timeout: if reset() has not run within 5000 ms,
            // ClientHandler shows the failure toast.
            handler.removeMessages(100);
            handler.sendEmptyMessageDelayed(100, 5000);
        }

        if (!TextUtils.isEmpty(secondRtspUrl)) {
            if (!TextUtils.isEmpty(rtspUrl)) {
                //the second video stream is connected shortly after the first one
                this.handler.postDelayed(() -> {
                    // Runs 100 ms later on the main looper, so the surface, the started flag and
                    // the frame listener are read then, and any set in the meantime are applied.
                    if (UrlMatcher.isTcpUrl(secondRtspUrl)) {
                        secondaryClient = new TunnelRtspClient(contextRef.get(), secondRtspUrl, secondaryConnectionListener);
                        secondaryClient.setRcListener(this);
                    } else {
                        secondaryClient = new DirectRtspClient(contextRef.get(), secondRtspUrl, secondaryConnectionListener);
                    }
                    this.secondaryClient.setDecodeConfigListener(secondaryDecodeListener);
                    if (secondarySurface != null) {
                        this.secondaryClient.onSurfaceCreated(secondarySurface);
                    }
                    if (started) {
                        secondaryClient.onAuthenticated();
                    }
                    if (secondaryFrameListener != null) {
                        this.secondaryClient.addFrameListener(secondaryFrameListener);
                    }
                    secondaryClient.addListener(sinkListener);
                }, 100);
            } else {
                // With no primary url there is nothing to wait for, so the secondary client is
                // built at once.
                if (UrlMatcher.isTcpUrl(secondRtspUrl)) {
                    this.secondaryClient = new TunnelRtspClient(contextRef.get(), secondRtspUrl, secondaryConnectionListener);
                    secondaryClient.setRcListener(this);
                } else {
                    this.secondaryClient = new DirectRtspClient(contextRef.get(), secondRtspUrl, secondaryConnectionListener);
                }
                secondaryClient.setDecodeConfigListener(secondaryDecodeListener);
                if (secondarySurface != null) {
                    this.secondaryClient.onSurfaceCreated(secondarySurface);
                }
                if (started) {
                    this.secondaryClient.onAuthenticated();
                }
                if (secondaryFrameListener != null) {
                    this.secondaryClient.addFrameListener(secondaryFrameListener);
                }
                if (this.sinkListener != null) {
                    this.secondaryClient.addListener(this.sinkListener);
                }
            }
            // Removing first re-arms the timeout 5 s from now instead of queuing a second message
            // next to the one armed for the primary stream.
            handler.removeMessages(100);
            handler.sendEmptyMessageDelayed(100, 5000);
        }
        if (!TextUtils.isEmpty(rcurl)) {
            // Skipped for an empty url; the rc client then stays null and setProtocolListener()
            // has no effect.
            startRcClient(contextRef.get(), rcurl);
        }
        Logcat.d(TAG, "rtspUrl: " + rtspUrl + ", secondRtspUrl: " + secondRtspUrl + ", mRtspClient: " + primaryClient + ", mSecondRtspClient: " + secondaryClient + ", rcurl: " + rcurl);
    }

    /**
     * Replaces the video client of the given stream index (1: primary, 2: secondary); an empty url releases it.
     */
    public void updateUrl(int streamindex, @NonNull String streamUrl, boolean refresh) {
        //release the current client according to stream index
        switch (streamindex) {
            // Any other index changes no client, but the decode listeners below are still set
            // again.
            case 1:
                updatePrimaryUrl(streamUrl, refresh);
                break;
            case 2:
                updateSecondaryUrl(streamUrl, refresh);
                break;
        }

        //attention must reset the decode listener since the client will be recreated
        if (primaryClient != null)
            primaryClient.setDecodeConfigListener(primaryDecodeListener);

        if (secondaryClient != null)
            secondaryClient.setDecodeConfigListener(secondaryDecodeListener);
    }

    /**
     * @attention the rc client will be released inside of {@link #release()}
     */
    private void startRcClient(Context context, String rcuri) {
        if (TextUtils.isEmpty(rcuri)) {
            return;
        }

        // Only the first two parts are used, e.g. "a:5000:x" gives the parts "a", "5000" and "x",
        // and the client gets "a" and 5000.
        String[] array = rcuri.split(":");
        if (array.length >= 2) {
            // Integer.parseInt throws NumberFormatException on a non-numeric second part, and it
            // propagates out of the constructor.
            rcClient = new RcClient(context, array[0], Integer.parseInt(array[1]));
            // Lets the rc client call reset(), which marks the connection authenticated and
            // cancels the timeout toast.
            rcClient.setResettable(this);
            if (osdInfoListener != null) {
                rcClient.setOsdListener(osdInfoListener);
            }
        } else {
            Logcat.e(TAG, "invalid rc url: " + rcuri);
        }
    }

    private void updatePrimaryUrl(String url, boolean keepLastSurface) {
        Logcat.d(TAG, "url: " + url + ", mRtspClient: " + primaryClient);
        // Three cases: an empty url releases the client, a url with a client replaces it, and a
        // url without a client creates one; an empty url with no client does nothing.
        if (TextUtils.isEmpty(url) && primaryClient != null) {
            primaryClient.release();
            primaryClient = null;
        } else if (!TextUtils.isEmpty(url) && primaryClient != null) {
            // The surface must be read before release(); when keepLastSurface is false the new
            // client starts with no surface, and the cached primarySurface is not used on this
            // path.
            Surface surface = keepLastSurface ? primaryClient.getSurface() : null;
            Logcat.d(TAG, "updateVideoUrlOne, surface: " + surface);
            primaryClient.release();
            primaryClient = null;
            if (UrlMatcher.isTcpUrl(url)) {
                primaryClient = new TunnelRtspClient(contextRef.get(), url, primaryConnectionListener);
                primaryClient.setRcListener(this);
            } else {
                primaryClient = new DirectRtspClient(contextRef.get(), url, primaryConnectionListener);
            }
            Logcat.d(TAG, "updateVideoUrlOne, surface: " + surface);
            if (null != surface) {
                this.primaryClient.onSurfaceCreated(surface);
            }
            // Without this, a client replaced after authentication would not start until reset()
            // ran again.
            if (started) {
                primaryClient.onAuthenticated();
            }
            if (primaryFrameListener != null) {
                primaryClient.addFrameListener(primaryFrameListener);
            }
            // The sink listener is passed even when it is still null.
            primaryClient.addListener(sinkListener);
        } else if (!TextUtils.isEmpty(url) && primaryClient == null) {
            if (UrlMatcher.isTcpUrl(url)) {
                primaryClient = new TunnelRtspClient(contextRef.get(), url, primaryConnectionListener);
                primaryClient.setRcListener(this);
            } else {
                primaryClient = new DirectRtspClient(contextRef.get(), url, primaryConnectionListener);
            }
            // Hands over a surface cached by onSurfaceCreated() while no primary client existed.
            if (primarySurface != null) {
                primaryClient.onSurfaceCreated(primarySurface);
            }
            if (started) {
                primaryClient.onAuthenticated();
            }
            if (primaryFrameListener != null) {
                primaryClient.addFrameListener(primaryFrameListener);
            }
            primaryClient.addListener(sinkListener);
        }
    }

    /**
     * Mirrors updatePrimaryUrl() for the secondary client, its listener, surface cache and frame
     * listener.
     */
    private void updateSecondaryUrl(String url, boolean keepLastSurface) {
        Logcat.d(TAG, "url: " + url + ", secondClient: " + secondaryClient);
        if (TextUtils.isEmpty(url) && secondaryClient != null) {
            secondaryClient.release();
            secondaryClient = null;
        } else if (!TextUtils.isEmpty(url) && secondaryClient != null) {
            // The surface is taken from the old client before it is released, so the same view
            // keeps showing this stream.
            Surface surface = keepLastSurface ? secondaryClient.getSurface() : null;
            Logcat.d(TAG, "updateVideoUrlTwo, surface: " + surface);
            secondaryClient.release();
            secondaryClient = null;
            if (UrlMatcher.isTcpUrl(url)) {
                secondaryClient = new TunnelRtspClient(contextRef.get(), url, secondaryConnectionListener);
                secondaryClient.setRcListener(this);
            } else {
                secondaryClient = new DirectRtspClient(contextRef.get(), url, secondaryConnectionListener);
            }
            Logcat.d(TAG, "updateVideoUrlTwo, surface: " + surface);
            if (surface != null) {
                secondaryClient.onSurfaceCreated(surface);
            }
            if (started) {
                secondaryClient.onAuthenticated();
            }
            if (secondaryFrameListener != null) {
                secondaryClient.addFrameListener(secondaryFrameListener);
            }
            secondaryClient.addListener(sinkListener);
        } else if (!TextUtils.isEmpty(url) && secondaryClient == null) {
            if (UrlMatcher.isTcpUrl(url)) {
                secondaryClient = new TunnelRtspClient(contextRef.get(), url, secondaryConnectionListener);
                secondaryClient.setRcListener(this);
            } else {
                secondaryClient = new DirectRtspClient(contextRef.get(), url, secondaryConnectionListener);
            }
            // The surface cached by onSecondSurfaceCreated() while no secondary client existed is
            // handed over here.
            if (secondarySurface != null) {
                secondaryClient.onSurfaceCreated(secondarySurface);
            }
            if (started) {
                secondaryClient.onAuthenticated();
            }
            if (secondaryFrameListener != null) {
                secondaryClient.addFrameListener(secondaryFrameListener);
            }
            secondaryClient.addListener(sinkListener);
        }
    }


    /**
     * Delivers the authentication timeout on the main looper; only message code 100 is acted on.
     */
    private static class ClientHandler extends Handler {

        private final DoubleConnectionClient owner;

        ClientHandler(WeakReference<DoubleConnectionClient> client) {
            super(Looper.getMainLooper());
            // The owner is resolved from the weak reference once, at construction.
            owner = client.get();
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if (msg.what == 100) {
                // started being true means reset() ran before the timeout, so no toast is shown.
                if (owner != null && !owner.started) {
                    owner.showAuthFailed();
                }
            }
        }
    }

    /**
     * Shows the authentication-failure toast and writes an error line to the log.
     */
    private void showAuthFailed() {
        Toast.makeText(contextRef.get(), R.string.authentic_failed, Toast.LENGTH_SHORT).show();
        Log.e(TAG, "Authentic failed, please send email to this address:support@mail.example");
    }

    /**
     * Names the format after the client that currently holds the stream, stores it in that
     * stream's slot and sends the whole array; indices other than 0 and 1 are ignored.
     */
    private void storeDecodeFormat(int clientIndex, DecodeFormat decodeFormat) {
        if (clientIndex == 0) {
            if (primaryClient != null) {
                decodeFormat.setName(primaryClient.getName());
            }
            decodeFormats[clientIndex] = decodeFormat;
            if (decodeConfigListener != null) {
                // The array is passed as is, so the secondary slot may still be null when the
                // primary reports first.
                decodeConfigListener.onDecodeFormat(decodeFormats);
            }
        } else if (clientIndex == 1) {
            if (secondaryClient != null) {
                decodeFormat.setName(secondaryClient.getName());
            }
            decodeFormats[clientIndex] = decodeFormat;
            if (decodeConfigListener != null) {
                decodeConfigListener.onDecodeFormat(decodeFormats);
            }
        }
    }

    /**
     * Tags decode formats from one stream client with that stream's slot index before they reach
     * storeDecodeFormat().
     */
    private static class DecodeFormatListener implements IDecodeConfigListener {

        private final WeakReference<DoubleConnectionClient> clientRef;
        private final int clientIndex;

        private DecodeFormatListener(WeakReference<DoubleConnectionClient> clientRef, int clientIndex) {
            this.clientRef = clientRef;
            this.clientIndex = clientIndex;
        }

        @Override
        public void onDecodeFormat(DecodeFormat... decodeFormat) {
            // An empty or null report is dropped with a warning and leaves the stored slot
            // unchanged.
            if (decodeFormat == null || decodeFormat.length == 0) {
                Logcat.w(TAG, "get invalid decode format");
                return;
            }
            DoubleConnectionClient doubleClient = clientRef.get();

            if (doubleClient != null) {
                // Only the first format of the report is kept for this stream.
                DecodeFormat format = decodeFormat[0];
                doubleClient.storeDecodeFormat(clientIndex, format);
            } else {
                Logcat.w(TAG, "get decode format in invalid state(client = null, clientIndex: " + clientIndex + ", format length: " + decodeFormat.length + ")");
            }
        }
    }

    /**
     * Routes the surface to the primary client, or caches it until updatePrimaryUrl() creates one.
     */
    @Override
    public void onSurfaceCreated(Surface surface) {
        Logcat.d(TAG, "onSurfaceCreate, mRtspClient: " + primaryClient);
        if (primaryClient != null) {
            primaryClient.onSurfaceCreated(surface);
        } else {
            this.primarySurface = surface;
        }
    }

    @Override
    @Nullable
    public Surface getSurface() {
        // Reports only the primary stream's surface; the secondary one is never returned here.
        if (primaryClient != null) {
            return primaryClient.getSurface();
        }
        return null;
    }

    @Override
    public void onSurfaceDestroyed(Surface surface) {
        if (primaryClient != null) {
            primaryClient.onSurfaceDestroyed(surface);
        }
        // The cache is cleared even when a client received the call, so a later client does not
        // get a destroyed surface.
        primarySurface = null;
    }

    @Override
    public void setProtocolListener(IRCProtocolListener protocolListener) {
        // Without an rc client the listener is neither set nor kept for later.
        if (rcClient != null) {
            rcClient.setProtocolListener(protocolListener);
        }
    }

    @Override
    public void setDecodeConfigListener(IDecodeConfigListener decodeConfigListener) {
        this.decodeConfigListener = decodeConfigListener;
    }

    @Override
    public void setOsdInfoListener(IOSDInfoListener osdInfoListener) {
        if (rcClient != null) {
            rcClient.setOsdListener(osdInfoListener);
        } else {
            this.osdInfoListener = osdInfoListener;
        }
    }

    @Override
    public boolean isSurfaceAvailable() {
        // A missing client counts as available, and | evaluates both sides; e.g. a primary
        // reporting false and no secondary client give false | true, which is true.
        return (primaryClient == null || primaryClient.isSurfaceAvailable()) | (secondaryClient == null || secondaryClient.isSurfaceAvailable());
    }

    @Override
    public List<ConnAttribute> getAttributes() {
        // Holds zero to two entries, primary first when both clients exist.
        List<ConnAttribute> attributes = new ArrayList<>();
        if (primaryClient != null) {
            attributes.add(primaryClient.getConnectionInfo());
        }
        if (secondaryClient != null) {
            attributes.add(secondaryClient.getConnectionInfo());
        }
        return attributes;
    }

    /**
     * Does nothing; frame listeners are attached per stream through setFrameListener(int,
     * FrameListener).
     */
    @Override
    public void setFrameListener(@NonNull FrameListener frameListener) {
    }

    /**
     * The camera reports of every stream client, present and later ones, go to this listener.
     */
    public void setSinkListener(CameraSettings listener) {
        // Stored so that clients created later by updateUrl() or the deferred post receive it as
        // well.
        sinkListener = listener;
        if (primaryClient != null) primaryClient.addListener(listener);
        if (secondaryClient != null) secondaryClient.addListener(listener);
    }

    /**
     * video stream index, 1: primary stream, 2: secondary stream
     */
    public void setFrameListener(int index, @NonNull FrameListener frameListener) {
        // Kept whether or not the stream's client exists yet, so clients created later (the
        // deferred secondary client, or those recreated by updateUrl()) receive it.
        if (index == 2) {
            // Index values other than 1 and 2 are ignored and nothing is stored.
            if (secondaryClient != null) this.secondaryClient.addFrameListener(frameListener);
            this.secondaryFrameListener = frameListener;
        } else if (index == 1) {
            if (primaryClient != null) this.primaryClient.addFrameListener(frameListener);
            this.primaryFrameListener = frameListener;
        }
    }

    @Override
    public void release() {
        // Releases the primary, the secondary and the rc client, nulling each so that later calls
        // treat them as absent.
        if (primaryClient != null) {
            primaryClient.release();
            primaryClient = null;
        }

        if (secondaryClient != null) {
            secondaryClient.release();
            secondaryClient = null;
        }

        if (rcClient != null) {
            rcClient.release();
            rcClient = null;
        }

        // Cleared so that clients created after this do not get onAuthenticated() until reset()
        // runs again.
        started = false;
        primaryDecodeListener = null;
        secondaryDecodeListener = null;
        decodeConfigListener = null;
    }

    @Override
    public void onSecondSurfaceCreated(Surface surface) {
        // Same routing and caching as onSurfaceCreated(), for the secondary stream.
        if (secondaryClient != null) {
            secondaryClient.onSurfaceCreated(surface);
        } else {
            secondarySurface = surface;
        }
    }

    @Override
    public void onSecondSurfaceDestroyed(Surface surface) {
        if (secondaryClient != null) {
            secondaryClient.onSurfaceDestroyed(surface);
        }
        // Cleared as on the primary side, so a later secondary client does not get a destroyed
        // surface.
        secondarySurface = null;
    }

    /**
     * Playback events are not handled by this connection.
     */
    @Override
    public void onPlaybackChanged(Object mediaFile) {

    }

    @Override
    public void onPlaybackEvent(Object event) {

    }

    @Override
    public Object getDevice() {
        // Always null; no device object is kept here.
        return null;
    }

    @Override
    public void reset() {
        // Set before the clients are notified, so a client created after this call also gets
        // onAuthenticated() when it is built.
        started = true;
        if (primaryClient != null) {
            primaryClient.onAuthenticated();
        }

        if (secondaryClient != null) {
            secondaryClient.onAuthenticated();
        }
        // Cancels the pending timeout so that the failure toast is not shown.
        handler.removeMessages(100);
    }

    /**
     * Merges the two streams' events: onConnected is forwarded only when the other stream is not
     * connected, and so is onDisconnected. E.g. primary up (forwarded), secondary up (not),
     * primary down (not), secondary down (forwarded).
     */
    private final ConnectionListener primaryConnectionListener = new ConnectionListener() {
        @Override
        public void onConnected(int connectType) {
            Logcat.d(TAG, "onConnected, type: " + connectType + ", mOutConnectionListener: " + outConnectionListener + ", mSecondClientConnected: " + secondaryConnected);
            // The flag is set before the check here; the secondary listener sets its flag after
            // its check.
            primaryConnected = true;
            if (outConnectionListener != null && !secondaryConnected) {
                outConnectionListener.onConnected(connectType);
            }
        }

        @Override
        public void onDisconnected(int connectType) {
            Logcat.d(TAG, "onDisconnected, type: " + connectType + ", mOutConnectionListener: " + outConnectionListener + ", mSecondClientConnected: " + secondaryConnected);
            primaryConnected = false;
            if (outConnectionListener != null && !secondaryConnected) {
                outConnectionListener.onDisconnected(connectType);
            }
        }
    };

    private final ConnectionListener secondaryConnectionListener = new ConnectionListener() {

        @Override
        public void onConnected(int connectType) {
            Logcat.d(TAG, "onConnected, type: " + connectType + ", mOutConnectionListener: " + outConnectionListener + ", mClientConnected: " + primaryConnected);
            if (outConnectionListener != null && !primaryConnected) {
                outConnectionListener.onConnected(connectType);
            }
            // Set after the check, so the secondary's own earlier connected state does not block
            // forwarding; only the primary flag decides.
            secondaryConnected = true;
        }

        @Override
        public void onDisconnected(int connectType) {
            Logcat.d(TAG, "onDisconnected, type: " + connectType + ", mOutConnectionListener: " + outConnectionListener + ", mClientConnected: " + primaryConnected);
            // Cleared before the check; the event is forwarded only if the primary is also down,
            // so the outer listener hears a disconnect once, for the last stream.
            secondaryConnected = false;
            if (outConnectionListener != null && !primaryConnected) {
                outConnectionListener.onDisconnected(connectType);
            }
        }
    };


}
