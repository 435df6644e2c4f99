/*
 * Wraps a VideoDecoder so that frames are queued before they are decoded. onFrameData hands each
 * array to the base wrapper and enqueues it as a Packet. decodeFrame later forwards it to the
 * wrapped decoder, dispatches it, and returns the time spent in milliseconds.
 */
package com.selrevio.imagetransmission.decoder;

import com.selrevio.imagetransmission.contract.parser.AbstractVideoParser;

/**
 * 缓存流解码器，接收数据后入队解码
 */
public class BufferedDecoder extends BaseDecoderWrapper {
    private AbstractVideoParser parser;
    public BufferedDecoder(VideoDecoder decoder, AbstractVideoParser parser) {
        super(decoder, 2);
        this.parser = parser;
    }

    @Override
    public void onFrameData(byte[] data) {
        super.onFrameData(data);
        enqueue(new Packet(data, 0));
    }

    @Override
    protected long decodeFrame(byte[] data) {
        long start = System.currentTimeMillis();
        // Keeps the byte length of the most recently decoded frame, which getFrameSize reports.
        imageLength = data.length;
        if (decoder != null) {
            decoder.onFrame(data);
        }
        dispatchFrame(data);
        return System.currentTimeMillis() - start;
    }

    public int getFrameSize() {
        return imageLength;
    }
}
