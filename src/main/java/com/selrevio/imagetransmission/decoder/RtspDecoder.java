/*
 * Treats each pushed buffer as a frame followed by a two-byte sequence number. pushData queues it
 * for the base class decode thread, which calls decodeFrame. That method strips the trailer,
 * counts gaps in the sequence as lost packets and reports them to the decoder, then passes the
 * frame to the decoder and the dispatcher, returning how long the decoder's onFrame took.
 */
package com.selrevio.imagetransmission.decoder;

import com.selrevio.imagetransmission.log.Logcat;

import util.ByteUtil;

public class RtspDecoder extends BaseDecoderWrapper
{
    public RtspDecoder(VideoDecoder decoder, int connectionType)
    {
        super(decoder, connectionType);
    }

    /**
     * Adds the gap since lastSeq to lostPackets, e.g. lastSeq 10 and seq 13 add 2. A smaller seq
     * is treated as a wrap of the 16-bit counter: lastSeq 65534 and seq 1 add 2.
     */
    private void checkSequence(int seq)
    {
        Logcat.d("RtspDecoderWrapper", this + ", seq: " + seq + ", mSeq: " + lastSeq);

        if (seq < lastSeq)
        {
            lostPackets += (65535 - lastSeq + seq);
            if (decoder != null) decoder.onPacketLoss(lostPackets);
        } else
        {
            lostPackets += (seq - lastSeq - 1);
            if (decoder != null) decoder.onPacketLoss(lostPackets);
        }

        if (lostPackets >= Long.MAX_VALUE)
        {
            lostPackets = 0;
        }
    }

    @Override
    public void pushData(byte[] bytes, int timestamp)
    {
        enqueue(new Packet(bytes, timestamp));
    }

    @Override
    protected long decodeFrame(byte[] frame)
    {
        int frameLen = frame.length;
        if (frameLen < 2)
        {
            Logcat.d("RtspDecoderWrapper", "frame too short, len: " + frameLen);
            return 0L;
        }
        // the last two bytes carry the sequence number
        byte[] realFrame = ByteUtil.copyRange(frame, 0, frameLen - 2);
        imageLength = realFrame.length;
        Logcat.d("RtspDecoderWrapper", "data len: " + frameLen + "，" + " image len: " + imageLength);

        // Little-endian: trailing bytes 0x34, 0x12 give 0x1234 = 4660.
        int seq = (frame[frameLen - 2] & 0xFF) | ((frame[frameLen - 1] << 8) & 0xFF00);
        // A lastSeq of 0, as after construction or reset, means no earlier packet, so the first
        // packet counts no loss.
        if (lastSeq != 0) checkSequence(seq);
        lastSeq = seq;
        long start = System.currentTimeMillis();
        if (decoder != null) decoder.onFrame(realFrame);

        dispatchFrame(realFrame);
        return System.currentTimeMillis() - start;
    }

    public int getImageLength()
    {
        return imageLength;
    }

}
