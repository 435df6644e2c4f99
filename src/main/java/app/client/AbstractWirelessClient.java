/*
 * Keeps one TCP link to a url's host and port alive, with all link work on a single handler
 * thread. The constructor starts the thread and posts the first connect. A failed connect reposts
 * itself after RECONNECT_INTERVAL; a successful one reports onConnected and calls
 * onServerConnected, where a subclass builds its parser, port and wrapper. A break reported
 * through onConnectionBroken releases those objects and reposts connect after RECONNECT_DELAY.
 * Surface and listeners are cached in fields so a parser built later can be given them, and
 * release ends the loop for good.
 */
package app.client;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.Surface;

import androidx.annotation.NonNull;

import com.selrevio.imagetransmission.connection.ConnectionListener;
import com.selrevio.imagetransmission.connection.FrameListener;
import com.selrevio.imagetransmission.contract.parser.AbstractVideoParser;
import com.selrevio.imagetransmission.contract.protocol.rtsp.RtspConstants;
import com.selrevio.imagetransmission.decoder.IDecodeConfigListener;
import com.selrevio.imagetransmission.log.Logcat;

import connect.ConnAttribute;
import fantastic.Resettable;
import girl.WirelessPort;
import month.CameraSettings;
import rtsp2.BaseWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Owns the socket to the url's host and port and one handler thread. Connecting, the messages of
 * the subclasses and the reconnect after a broken link all run on that thread. A subclass builds
 * its parser and wrapper in onServerConnected.
 */
public abstract class AbstractWirelessClient implements StreamController, ConnectionBrokenListener {
    private static final String TAG = "WirelessClient";

    /**
     * Held weakly, so subclasses calling get() can receive null once the context is gone.
     */
    protected final WeakReference<Context> context;
    private final Address address;
    private final ConnectionListener connectionListener;
    private final HandlerThread thread;
    private final Handler handler;
    private Socket socket;
    /**
     * Volatile because release may run on any thread, while connect and the break handler read it
     * on the handler thread.
     */
    private volatile boolean released = false;
    /**
     * Only touched on the handler thread; it makes each connection's break get handled once.
     */
    private boolean connected = false;

    /**
     * Set by subclasses in onServerConnected and cleared by releaseParser, so they are null
     * between connections.
     */
    protected AbstractVideoParser videoParser;
    protected BaseWrapper wrapper;
    protected WirelessPort dataStream;
    /**
     * The last surface from onSurfaceCreated, kept so a parser built after the surface can still
     * get it.
     */
    protected Surface cachedSurface;
    protected IDecodeConfigListener decodeConfigListener;
    protected FrameListener frameListener;
    protected Resettable rcListener;

    public AbstractWirelessClient(Context context, String url, ConnectionListener connectionListener) {
        this.context = new WeakReference<>(context);
        this.address = new Address(url);
        this.connectionListener = connectionListener;
        thread = new HandlerThread(TAG);
        thread.start();
        handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(@NonNull Message msg) {
                onMessage(msg);
            }
        };
        // Connecting blocks, so it runs on the handler thread and never on the constructor's
        // caller.
        handler.post(this::connect);
    }

    /**
     * Runs on the handler thread. A failed attempt is tried again after RECONNECT_INTERVAL.
     */
    private void connect() {
        if (released) return;
        Socket s = new Socket();
        try {
            // Waits at most 3000 ms. InetSocketAddress throws IllegalArgumentException for a port
            // outside 0-65535, so a bad url just keeps retrying.
            s.connect(new InetSocketAddress(address.getHost(), address.getPort()), 3000);
        } catch (IOException | IllegalArgumentException e) {
            Logcat.w(TAG, "connect " + address.getHost() + ":" + address.getPort() + " failed: " + e.getMessage());
            closeQuietly(s);
            handler.postDelayed(this::connect, RtspConstants.RECONNECT_INTERVAL);
            return;
        }
        // release may have run while connect was blocked; the new socket is then closed rather
        // than kept.
        if (released) {
            closeQuietly(s);
            return;
        }
        socket = s;
        // connected is set before onServerConnected, so a break reported from inside it is still
        // handled.
        connected = true;
        if (connectionListener != null) connectionListener.onConnected(ConnectionListener.TYPE_WIRELESS);
        try {
            onServerConnected(s.getInputStream(), s.getOutputStream());
        } catch (IOException e) {
            // Getting a stream failed; this is handled like any other break, which closes the
            // socket held in the field and schedules the next connect.
            onConnectionBroken();
        }
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called on the handler thread once the socket is connected; subclasses build their parser and
     * wrapper here.
     */
    protected void onServerConnected(InputStream inputStream, OutputStream outputStream) {
        Logcat.d(TAG, "onServerConnected: " + getName());
    }

    /**
     * The port and the parser's watchdog may both report one break; only the first one of a
     * connection releases it, tells the listener and schedules the reconnect.
     */
    @Override
    public void onConnectionBroken() {
        // Posted so reader threads can report a break; the teardown runs on the handler thread, in
        // order with connect.
        handler.post(() -> {
            if (!connected || released) return;
            connected = false;
            releaseParser();
            if (connectionListener != null) connectionListener.onDisconnected(ConnectionListener.TYPE_WIRELESS);
            // The next connect is queued behind this teardown, so it never overlaps the old
            // connection's objects.
            handler.postDelayed(this::connect, RtspConstants.RECONNECT_DELAY);
        });
    }

    /**
     * Releases the wrapper, the parser, the port and the socket of the current connection.
     */
    protected void releaseParser() {
        // Each field is nulled after its release, so a second call, such as release after a break,
        // does nothing more.
        if (wrapper != null) {
            wrapper.release();
            wrapper = null;
        }
        if (videoParser != null) {
            videoParser.release();
            videoParser = null;
        }
        if (dataStream != null) {
            dataStream.release();
            dataStream = null;
        }
        if (socket != null) {
            closeQuietly(socket);
            socket = null;
        }
    }

    protected void onMessage(Message message) {
    }

    /**
     * Messages sent here reach onMessage on the handler thread, so subclasses can run timers
     * alongside connect.
     */
    protected void sendDelayedMessage(int what, long delay) {
        handler.sendEmptyMessageDelayed(what, delay);
    }

    protected void removeMessages(int what) {
        handler.removeMessages(what);
    }

    protected void postDelayed(Runnable runnable, long delay) {
        handler.postDelayed(runnable, delay);
    }

    /** The request url, without user and password. */
    protected String getUrl() {
        return address.getUrl();
    }

    /** The url's user. */
    protected String getUser() {
        return address.getUser();
    }

    /** The url's password. */
    protected String getPassword() {
        return address.getPassword();
    }

    @Override
    public String getName() {
        return address.getUrl();
    }

    @Override
    public Surface getSurface() {
        // Without a parser, the cached surface is returned.
        return videoParser != null ? videoParser.getSurface() : cachedSurface;
    }

    @Override
    public void onSurfaceCreated(Surface surface) {
        cachedSurface = surface;
        if (videoParser != null) videoParser.onSurfaceCreate(surface);
    }

    @Override
    public void onSurfaceDestroyed(Surface surface) {
        cachedSurface = null;
        if (videoParser != null) videoParser.onSurfaceDestroy(surface);
    }

    @Override
    public boolean isSurfaceAvailable() {
        // Returns true while no parser exists yet.
        return videoParser == null || videoParser.isSurfaceAvailable();
    }

    @Override
    public ConnAttribute getConnectionInfo() {
        // Both fields are read once into locals because the handler thread may null them between
        // the checks and the calls.
        AbstractVideoParser parser = videoParser;
        BaseWrapper current = wrapper;
        // takeReceivedBytes restarts the wrapper's count, so each call reports only the bytes
        // since the previous one.
        return new ConnAttribute(getName(),
                parser != null ? parser.getLossCount() : 0,
                parser != null ? parser.getSeq() : 0,
                parser != null ? parser.getFrameSize() : 0,
                current != null ? current.takeReceivedBytes() : 0);
    }

    @Override
    public void onAuthenticated() {
    }

    @Override
    public void setDecodeConfigListener(IDecodeConfigListener decodeConfigListener) {
        this.decodeConfigListener = decodeConfigListener;
        if (videoParser != null) videoParser.setDecodeConfigListener(decodeConfigListener);
    }

    @Override
    public void setRcListener(Resettable rcListener) {
        // Only stored here; it is not passed to an existing parser.
        this.rcListener = rcListener;
    }

    @Override
    public void addListener(CameraSettings listener) {
    }

    @Override
    public void addFrameListener(FrameListener listener) {
        this.frameListener = listener;
        if (videoParser != null) videoParser.setFrameListener(listener);
    }

    @Override
    public void release() {
        // Set first, so a connect or break handler already running sees it and stops.
        released = true;
        // Drops queued connects and subclass messages before the objects are released.
        handler.removeCallbacksAndMessages(null);
        releaseParser();
        // quitSafely ends the looper once due messages have run; anything posted after that is
        // dropped.
        thread.quitSafely();
    }
}
