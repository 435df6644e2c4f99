/*
 * Adds video to the RC command parser: dispatch sends command 0x90 to onVideoFrame and every other
 * command to WirelessRcParser. The first frame builds the decoder through DecoderHolder and wraps
 * it in a BufferedDecoder, which gets every later frame. Surface and decode config go to
 * DecoderHolder, and the frame listener goes to the BufferedDecoder. When the holder replaces its
 * decoder, onDecoderUpdated points the BufferedDecoder at the new one, and release stops frame
 * handling for good.
 */
package com.selrevio.imagetransmission.contract.parser;

import android.content.Context;
import android.view.Surface;

import com.selrevio.imagetransmission.connection.FrameListener;
import com.selrevio.imagetransmission.decoder.BufferedDecoder;
import com.selrevio.imagetransmission.decoder.IDecodeConfigListener;
import com.selrevio.imagetransmission.decoder.VideoDecoder;
import com.selrevio.imagetransmission.log.Logcat;

import fantastic.ParseResult;

/**
 * RC link over USB: the RC commands of {@link WirelessRcParser} plus video. A video command (0x90)
 * carries one whole H.264 Annex-B frame; the decoder is built on the first one, so the surface and
 * listeners set before it are used. The frame offsets are WirelessRcParser's unless a subclass
 * gives its own.
 */
public class WiredRCParser extends WirelessRcParser {
    private static final String TAG = "WiredRCParser";

    public static final int CMD_VIDEO = 0x90;

    /**
     * The decode type fixed when the parser is made; the mime used with it is always H.264 here.
     */
    private final int decodeType;
    /**
     * Used only for its decoder handling; its own parse always returns null.
     */
    private final DecoderHolder decoderHolder;
    private BufferedDecoder frameDecoder;
    private FrameListener frameListener;
    /**
     * Set by release and never cleared, so frames arriving after release are dropped.
     */
    private boolean released;

    public WiredRCParser(Context context, int decodeType) {
        super(context);
        this.decodeType = decodeType;
        decoderHolder = new DecoderHolder(context);
    }

    @Override
    protected ParseResult dispatch(int cmdId, byte[] protocolData) {
        if (cmdId == CMD_VIDEO) {
            onVideoFrame(protocolData);
            // Video frames produce no ParseResult.
            return null;
        }
        return super.dispatch(cmdId, protocolData);
    }

    private void onVideoFrame(byte[] frame) {
        // An empty frame is dropped before it could create a decoder.
        if (released || frame.length == 0) return;
        if (frameDecoder == null) {
            decoderHolder.initDecoder(decodeType, VideoDecoder.ENCODE_MIME_H264);
            frameDecoder = new BufferedDecoder(decoderHolder.getDecoder(), null);
            // A listener set before the first frame was only stored, and is applied here.
            if (frameListener != null) {
                frameDecoder.setFrameListener(frameListener);
            }
            Logcat.d(TAG, "decoder created: " + decoderHolder.getDecoder());
        }
        frameDecoder.onFrameData(frame);
    }

    /**
     * Synchronized on the parser, like the surface calls and release.
     */
    public synchronized void setFrameListener(FrameListener listener) {
        frameListener = listener;
        if (frameDecoder != null) {
            frameDecoder.setFrameListener(listener);
        }
    }

    public void setDecodeConfigListener(IDecodeConfigListener listener) {
        decoderHolder.setDecodeConfigListener(listener);
    }

    public synchronized void onSurfaceCreate(Surface surface) {
        decoderHolder.onSurfaceCreate(surface);
    }

    public synchronized void onSurfaceDestroy(Surface surface) {
        decoderHolder.onSurfaceDestroy(surface);
    }

    public Surface getSurface() {
        return decoderHolder.getSurface();
    }

    public boolean isSurfaceAvailable() {
        return decoderHolder.isSurfaceAvailable();
    }

    @Override
    public int getFrameSize() {
        // Read into a local because release may null the field.
        BufferedDecoder decoder = frameDecoder;
        return decoder != null ? decoder.getFrameSize() : 0;
    }

    @Override
    public synchronized void release() {
        // The command side is released first, then the decoder state; released keeps any later
        // frame from building a new decoder.
        super.release();
        released = true;
        decoderHolder.release();
        if (frameDecoder != null) {
            // The BufferedDecoder is reset here, while the decoder it wraps goes with
            // decoderHolder.release.
            frameDecoder.reset();
            frameDecoder = null;
        }
        frameListener = null;
    }

    /**
     * Owns the decoder the way the Wi-Fi parsers do, so a failed hardware decoder is replaced.
     */
    private class DecoderHolder extends RcDecoderParser {

        DecoderHolder(Context context) {
            super(context, false);
        }

        VideoDecoder getDecoder() {
            return mDecoder;
        }

        /**
         * Bytes never reach the holder; frames come through onVideoFrame instead.
         */
        @Override
        public ParseResult parse(byte[] bytes) {
            return null;
        }

        @Override
        protected void onDecoderUpdated(VideoDecoder decoder) {
            // Before the first frame there is no BufferedDecoder; the replacement is then picked
            // up when one is built from getDecoder.
            if (frameDecoder != null) {
                frameDecoder.setDecoder(decoder);
            }
        }
    }
}
