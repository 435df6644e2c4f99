/*
 * Turns raw RTP packets into decoded video. After onMime, each parse call feeds the inherited
 * watchdog, hands the bytes to an RtpParser built for the mime type and payload, and writes them
 * to outputStream when one is set. The RtpParser reports assembled frames to mRtpFrameListener,
 * which pushes them into an RtspDecoder wrapped around the inherited decoder. Before onMime,
 * packets only feed the watchdog. Loss, sequence and frame-size figures come from the wrapper and
 * are 0 while there is none.
 */
package com.selrevio.imagetransmission.contract.parser;

import android.content.Context;

import com.selrevio.imagetransmission.connection.FrameListener;
import com.selrevio.imagetransmission.decoder.DecodeConfig;
import com.selrevio.imagetransmission.decoder.RtspDecoder;
import com.selrevio.imagetransmission.decoder.VideoDecoder;
import com.selrevio.imagetransmission.log.Logcat;
import fantastic.ParseResult;

import java.io.FileOutputStream;
import java.io.IOException;

public class RtspParser extends AbstractVideoParser {

    private RtpParser mRtpParser;
    private FileOutputStream outputStream;
    private RtspDecoder mDecoderWrapper;
    private FrameListener frameListener;
    private RtpParser.OnFrameListener mRtpFrameListener = new RtpParser.OnFrameListener() {
        @Override
        public void onFrame(byte[] data, int delay) {
            if(mDecoderWrapper != null){
                // The second argument is the frame's delay; nine tenths of it, rounded down, is
                // pushed. For example, 40 ms gives 36.
                mDecoderWrapper.pushData(data, delay * 9 / 10);
            }
        }
    };

    public RtspParser(Context context) {
        super(context, false);
    }

    /**
     * Write errors are printed and swallowed; parsing carries on.
     */
    private void writeOutput(byte[] rawData){
        if (outputStream != null) {
            try {
                outputStream.write(rawData);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onMime(int mimeType, int payload) {
        super.onMime(mimeType, payload);
        // Each onMime replaces both the RtpParser and the wrapper, so a new mime type starts with
        // fresh RTP and wrapper state.
        mRtpParser = new RtpParser(mimeType, payload);
        Logcat.d("RtspParser", "RtspParser, mRtpParser: " + mRtpParser
                + ", mime type: " + mimeType + ", payload: " + payload);
        mRtpParser.setFrameListener(mRtpFrameListener);

        // Built after super.onMime so that it wraps mDecoder as it stands once initDecoder has
        // run.
        mDecoderWrapper = new RtspDecoder(mDecoder, 2);

        Logcat.d("RtspParser", "RtspParser, mDecoderWrapper: " + mDecoderWrapper + ", frame listener: " + frameListener);

        mDecoderWrapper.setDecodeConfig(new DecodeConfig());

        // The stored listener is applied here.
        if(frameListener != null){
            mDecoderWrapper.setFrameListener(this.frameListener);
        }
    }

    @Override
    public void setFrameListener(FrameListener frameListener) {
        // The listener is stored for each configure, and goes straight to a wrapper that exists.
        this.frameListener = frameListener;
        if(mDecoderWrapper != null){
            mDecoderWrapper.setFrameListener(frameListener);
        }
    }

    @Override
    public void release() {
        super.release();
        if(mDecoderWrapper != null){
            // The wrapper is reset before it is dropped. Afterwards the statistics getters return
            // 0, and frames still reported by the RtpParser are discarded.
            mDecoderWrapper.reset();
            mDecoderWrapper = null;
        }
    }

    @Override
    protected void onDecoderUpdated(VideoDecoder decoder) {
        if(mDecoderWrapper != null){
            mDecoderWrapper.setDecoder(decoder);
        }
    }

    @Override
    public ParseResult parse(byte[] rawData) {
        // Runs first so that every packet counts toward the watchdog, even one arriving before
        // onMime.
        super.parse(rawData);
        if(mRtpParser != null) {
            mRtpParser.parse(rawData);
            writeOutput(rawData);
        }

        return null;
    }

    @Override
    public long getLossCount() {
        return mDecoderWrapper != null ? mDecoderWrapper.getLostPackets() : 0;
    }

    @Override
    public int getSeq() {
        return mDecoderWrapper != null ? mDecoderWrapper.getLastSeq() : 0;
    }

    @Override
    public int getFrameSize() {
        return mDecoderWrapper != null ? mDecoderWrapper.getImageLength() : 0;
    }
}
