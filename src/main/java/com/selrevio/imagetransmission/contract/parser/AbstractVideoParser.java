/*
 * Base for video parsers that ties decoder setup to a link watchdog. Each parse call feeds a
 * HandlerThread watchdog. Every 3 seconds the watchdog checks whether any data arrived since its
 * last check, and if none did it tells the registered ConnectionBrokenListener. onMime reads the
 * decode type from settings and initialises the inherited decoder. Subclasses call super.parse to
 * keep the watchdog fed and then do their own parsing. release stops the watchdog and drops the
 * listener, so no broken-connection notice follows it.
 */
package com.selrevio.imagetransmission.contract.parser;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import app.client.ConnectionBrokenListener;
import com.selrevio.imagetransmission.config.SettingsConfig;
import com.selrevio.imagetransmission.connection.FrameListener;
import com.selrevio.imagetransmission.log.Logcat;
import fantastic.ParseResult;
import month.CameraSettings;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class AbstractVideoParser extends RcDecoderParser {

    /**
     * These callbacks are stored for subclasses; this class never calls them itself.
     */
    protected ParserCallback parserCallback;
    private WatchdogThread mWatchdogThread;
    protected CameraSettings cameraListener;
    private ConnectionBrokenListener mConnectionBrokenListener;

    public AbstractVideoParser(Context context, boolean needVps) {
        super(context, needVps);
        // The watchdog holds only a weak reference, so the running thread does not keep the parser
        // reachable; onTimedOut checks for a cleared reference.
        mWatchdogThread = new WatchdogThread("WirelessRCParser", new WeakReference<>(this));
        mWatchdogThread.start();
    }

    private void notifyConnectionBroken(){
        if(mConnectionBrokenListener != null){
            mConnectionBrokenListener.onConnectionBroken();
        }
    }

    /**
     * Starts decoder setup with a data offset of 0; subclasses that override it call super first.
     */
    public void onMime(int mimeType, int payload){
        onMimeConfig(mimeType, payload, 0);
    }

    /**
     * The decode type is read from settings through mContext on every call rather than cached.
     */
    protected void onMimeConfig(int mimeType, int payload, int dataOffset){
        int decodeType = SettingsConfig.getDecodeType(mContext);
        initDecoder(decodeType, mimeType, dataOffset);
    }

    @Override
    public void release() {
        super.release();
        // Stopping removes pending checks before quitting the looper, so no timeout fires after
        // release. Nulling the field makes later parse calls skip the feed.
        if (mWatchdogThread != null) {
            mWatchdogThread.stopWatchdog();
            mWatchdogThread = null;
        }
        mConnectionBrokenListener = null;
    }

    @Override
    public ParseResult parse(byte[] rawData){
        // Copied to a local so that a concurrent release nulling the field cannot cause a null
        // dereference between the check and feed.
        WatchdogThread watchdogThread = mWatchdogThread;
        if(watchdogThread != null){
            watchdogThread.feed();
        }
        // Returns null; feeding the watchdog is the only work done here.
        return null;
    }

    public abstract void setFrameListener(FrameListener frameListener);

    public void setConnectionBrokenListener(ConnectionBrokenListener connectionBrokenListener) {
        mConnectionBrokenListener = connectionBrokenListener;
    }

    public void setCameraSettings(CameraSettings cameraSettings){
        this.cameraListener = cameraSettings;
    }

    public void setParserCallback(ParserCallback parserCallback){
        this.parserCallback = parserCallback;
    }


    /**
     * 每 3 秒检查一次收包数，期间未收到数据则通知连接断开
     */
    private static class WatchdogThread extends HandlerThread {
        private static final String TAG = "WirelessRCParser";
        private Handler mHandler;
        private int lastNum = -1;
        private AtomicInteger mCounter;
        private boolean mTimeOut;
        private final WeakReference<AbstractVideoParser> mParser;

        public WatchdogThread(String name, WeakReference<AbstractVideoParser> parserWeakReference) {
            super(name);
            mParser = parserWeakReference;
            mCounter = new AtomicInteger();
            mTimeOut = false;
        }

        /**
         * Counts one packet and arms a check 3 s ahead unless one is already pending. Until
         * onLooperPrepared has created mHandler, only the count rises. Because the first check is
         * armed here, no timeout can fire before the first packet.
         */
        void feed(){
            mCounter.incrementAndGet();
            if(mHandler != null && !mHandler.hasMessages(100)){
                mHandler.sendEmptyMessageDelayed(100, 3000);
            }
        }

        void resetCounter(){
            mCounter.set(0);
        }

        @Override
        protected void onLooperPrepared() {
            super.onLooperPrepared();
            // The handler runs on the watchdog's own looper, so checks and the broken-connection
            // callback happen on this thread, not the caller's.
            mHandler = new WatchdogHandler(new WeakReference<>(this), getLooper());
            mHandler.removeMessages(101);
            mHandler.sendEmptyMessageDelayed(101, 3000);
        }

        void onTimedOut() {
            mTimeOut = true;
            AbstractVideoParser parser = mParser.get();
            if (parser != null) {
                parser.notifyConnectionBroken();
            }
        }

        /**
         * Called from release; quit ends the looper, and the counter goes back to zero.
         */
        void stopWatchdog(){
            if(mHandler != null){
                mHandler.removeMessages(100);
                mHandler.removeMessages(101);
            }
            quit();
            resetCounter();
            lastNum = -1;
            mTimeOut = false;
        }

        static class WatchdogHandler extends Handler {

            WatchdogThread watchdogThread;

            WatchdogHandler(WeakReference<WatchdogThread> watchdogThreadWeakReference, Looper looper) {
                super(looper);
                watchdogThread = watchdogThreadWeakReference.get();
            }

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // With a non-zero count, the count is zeroed and a new check is armed 3 s later,
                // so each window judges only its own packets. With zero, the break is reported and
                // no new check is armed. The next feed arms a fresh check, so a resumed stream is
                // watched again. Example: 120 packets means reset and re-arm; 0 packets means
                // onTimedOut.
                if(msg.what == 100){
                    if(watchdogThread != null){
                        int num = watchdogThread.mCounter.get();
                        Logcat.d(TAG, "package count: " + num);
                        if (num == 0) {
                            watchdogThread.onTimedOut();
                        } else {
                            watchdogThread.resetCounter();
                            removeMessages(100);
                            sendEmptyMessageDelayed(100, 3000);
                        }
                    }
                }
            }
        }
    }
}
