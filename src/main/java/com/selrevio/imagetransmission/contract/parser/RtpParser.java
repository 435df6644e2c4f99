/*
 * Turns a TCP byte stream of RTSP interleaved blocks into whole video frames. parse appends the
 * bytes to a buffer and cuts out each complete block. onRtpPacket checks the RTP header, strips
 * CSRCs, the extension and padding, counts sequence gaps, and splits access units on timestamp
 * changes and the marker bit. The codec depacketizers write each NAL unit, behind a start code,
 * into unit, and emit hands the finished unit to the listener. All state is in instance fields
 * with no locking, so calls must come from one thread at a time.
 */
package com.selrevio.imagetransmission.contract.parser;

import java.io.ByteArrayOutputStream;

/**
 * Depacketizes H.264 (RFC 6184) or H.265 (RFC 7798) RTP carried as RTSP interleaved data
 * ('$', channel, 16-bit length, packet) into Annex-B access units.
 */
public class RtpParser {

    /**
     * Values for the constructor's mimeType; anything other than MIME_H265 is parsed as H.264.
     */
    public static final int MIME_H264 = 1;
    public static final int MIME_H265 = 2;

    private static final byte[] START_CODE = {0, 0, 0, 1};
    /**
     * Fixed RTP header: version and flags, marker and payload type, 16-bit sequence, 32-bit
     * timestamp, 32-bit SSRC.
     */
    private static final int RTP_HEADER_SIZE = 12;

    /**
     * Receives one access unit: Annex-B bytes plus a 16-bit frame sequence, little-endian, as 2
     * trailing bytes. The sequence goes up by one a frame and by one more for each RTP packet lost
     * before the frame, so the decoder counts the lost packets from its gaps.
     */
    public interface OnFrameListener {
        /** @param delay milliseconds since the previous frame, from the 90 kHz RTP timestamps; 0 for the first */
        void onFrame(byte[] frame, int delay);
    }

    private final boolean h265;
    /**
     * Only packets whose 7-bit payload type equals this are depacketized.
     */
    private final int payloadType;
    private OnFrameListener listener;

    /** Unconsumed socket bytes: a partial interleaved block waits here for the next call. */
    private byte[] stream = new byte[4096];
    private int streamLen;

    /**
     * The access unit being built: start-code-prefixed NAL units collected since the last emit.
     */
    private final ByteArrayOutputStream unit = new ByteArrayOutputStream();
    /**
     * The NAL unit being rebuilt from FU fragments, header first.
     */
    private final ByteArrayOutputStream fragment = new ByteArrayOutputStream();
    private boolean fragmentActive;
    /**
     * Starts at -1, so the first packet is never counted as a gap.
     */
    private int lastSeq = -1;
    private int lostPackets;
    private int frameSeq;
    /**
     * Timestamp of the unit being built; the -1 start makes the first packet open a new unit.
     */
    private long unitTs = -1;
    private long prevEmittedTs = -1;

    public RtpParser(int mimeType, int payloadType) {
        this.h265 = mimeType == MIME_H265;
        this.payloadType = payloadType;
    }

    public void setFrameListener(OnFrameListener listener) {
        this.listener = listener;
    }

    /** Feeds raw socket bytes; blocks may be split anywhere, and the remainder is kept for the next call. */
    public void parse(byte[] rawData) {
        if (rawData == null || rawData.length == 0) return;
        append(rawData);
        int pos = 0;
        while (pos < streamLen) {
            if (stream[pos] != '$') {
                pos++; // not a block start, e.g. an RTSP text reply: skip to the next '$'
                continue;
            }
            // The 4-byte block header is incomplete, so everything from the '$' on is kept until
            // more bytes come.
            if (streamLen - pos < 4) break;
            // Bytes 2-3 are the big-endian payload length. Byte 1, the channel, is not checked, so
            // RTCP on its own channel reaches onRtpPacket and is dropped there by its type.
            int len = ((stream[pos + 2] & 0xFF) << 8) | (stream[pos + 3] & 0xFF);
            // Example: a block with len 1400 of which only 1000 bytes have arrived stays in stream
            // until a later parse brings the rest.
            if (streamLen - pos - 4 < len) break;
            onRtpPacket(stream, pos + 4, len);
            pos += 4 + len;
        }
        // Moves the unconsumed tail to the front; when every byte was used, pos equals streamLen
        // and streamLen becomes 0.
        System.arraycopy(stream, pos, stream, 0, streamLen - pos);
        streamLen -= pos;
    }

    private void append(byte[] data) {
        if (streamLen + data.length > stream.length) {
            // Grows to at least double the size, so many small reads cost amortized linear
            // copying; the buffer never shrinks.
            byte[] grown = new byte[Math.max(stream.length * 2, streamLen + data.length)];
            System.arraycopy(stream, 0, grown, 0, streamLen);
            stream = grown;
        }
        System.arraycopy(data, 0, stream, streamLen, data.length);
        streamLen += data.length;
    }

    /** Only version-2 packets with the configured payload type are used; RTCP (PT 200-204) and others are ignored. */
    private void onRtpPacket(byte[] b, int off, int len) {
        // The top two bits of byte 0 hold the RTP version.
        if (len < RTP_HEADER_SIZE || ((b[off] >> 6) & 0x03) != 2) return;
        int typeByte = b[off + 1] & 0xFF;
        // Checked on the whole byte, before the marker bit is masked off; otherwise RTCP types
        // 200-204 would look like payload types 72-76 with the marker set.
        if (typeByte >= 200 && typeByte <= 204) return;
        if ((typeByte & 0x7F) != payloadType) return;
        boolean marker = (typeByte & 0x80) != 0;
        int seq = ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
        // The 0xFFL on the first byte makes the shift 64-bit, so timestamps at or above 2^31 stay
        // positive.
        long ts = (((b[off + 4] & 0xFFL) << 24) | ((b[off + 5] & 0xFF) << 16)
                | ((b[off + 6] & 0xFF) << 8) | (b[off + 7] & 0xFF)) & 0xFFFFFFFFL;

        // The low 4 bits of byte 0 are the CSRC count, and each CSRC takes 4 bytes after the fixed
        // header.
        int start = off + RTP_HEADER_SIZE + 4 * (b[off] & 0x0F);
        int end = off + len;
        if ((b[off] & 0x10) != 0) { // extension: 16-bit profile, 16-bit length in 32-bit words
            if (start + 4 > end) return;
            // Example: an extension length of 2 skips 4 + 8 = 12 bytes.
            start += 4 + 4 * (((b[start + 2] & 0xFF) << 8) | (b[start + 3] & 0xFF));
        }
        // A pad count larger than the payload makes start >= end, so the packet is dropped by the
        // check below.
        if ((b[off] & 0x20) != 0) end -= b[end - 1] & 0xFF; // padding: last byte is the pad count
        if (start >= end) return;

        // A gap in the sequence breaks any fragmented NAL in progress.
        if (lastSeq >= 0 && ((lastSeq + 1) & 0xFFFF) != seq) {
            fragmentActive = false;
            // The & 0xFFFF handles wraparound: lastSeq 65534 followed by seq 1 gives (1 - 65534 -
            // 1) & 0xFFFF = 2 lost packets, 65535 and 0.
            lostPackets += (seq - lastSeq - 1) & 0xFFFF;
        }
        lastSeq = seq;
        // A new timestamp starts a new access unit even if the previous one never got its marker:
        // emit ships what was collected, and a half-built fragment is dropped.
        if (ts != unitTs) {
            emit();
            fragmentActive = false;
            unitTs = ts;
        }
        if (h265) depacketizeH265(b, start, end);
        else depacketizeH264(b, start, end);
        // The marker ends the unit at once; the next timestamp change then finds unit empty, and
        // emit does nothing.
        if (marker) emit();
    }

    private void depacketizeH264(byte[] b, int p, int end) {
        // Types 1-23 are single NAL units, 24 is STAP-A and 28 is FU-A; all others, such as STAP-B
        // and FU-B, are ignored.
        int type = b[p] & 0x1F;
        if (type >= 1 && type <= 23) {
            addNal(b, p, end - p);
        } else if (type == 24) {
            aggregated(b, p + 1, end);
        } else if (type == 28 && end - p > 2) {
            int fu = b[p + 1] & 0xFF;
            // The rebuilt NAL header takes F and NRI from the FU indicator and the NAL type from
            // the FU header.
            byte[] header = {(byte) ((b[p] & 0xE0) | (fu & 0x1F))};
            fragment(b, p + 2, end, fu, header);
        }
    }

    private void depacketizeH265(byte[] b, int p, int end) {
        if (end - p < 2) return;
        // The H.265 NAL type is bits 1-6 of the first header byte: 0-47 are single NAL units, 48
        // is AP and 49 is FU.
        int type = (b[p] >> 1) & 0x3F;
        if (type <= 47) {
            addNal(b, p, end - p);
        } else if (type == 48) {
            aggregated(b, p + 2, end);
        } else if (type == 49 && end - p > 3) {
            int fu = b[p + 2] & 0xFF;
            // The rebuilt two-byte header keeps the F bit and the layer id's high bit from the
            // payload header, takes the type from the FU header and copies the second byte
            // unchanged.
            byte[] header = {(byte) ((b[p] & 0x81) | ((fu & 0x3F) << 1)), b[p + 1]};
            fragment(b, p + 3, end, fu, header);
        }
    }

    /** STAP-A / AP: a list of 16-bit big-endian sizes each followed by one NAL unit. */
    private void aggregated(byte[] b, int p, int end) {
        while (p + 2 <= end) {
            int size = ((b[p] & 0xFF) << 8) | (b[p + 1] & 0xFF);
            p += 2;
            // A zero or overrunning size ends the packet; NAL units already added stay in the
            // unit.
            if (size == 0 || p + size > end) return;
            addNal(b, p, size);
            p += size;
        }
    }

    /** FU-A / FU: a continuation without a started (and unbroken) fragment is dropped. */
    private void fragment(byte[] b, int p, int end, int fuHeader, byte[] nalHeader) {
        if ((fuHeader & 0x80) != 0) {
            // A start bit discards any unfinished fragment and begins a new one.
            fragment.reset();
            fragment.write(nalHeader, 0, nalHeader.length);
            fragmentActive = true;
        } else if (!fragmentActive) {
            return;
        }
        fragment.write(b, p, end - p);
        // The end bit completes the NAL unit and adds it to the current access unit.
        if ((fuHeader & 0x40) != 0) {
            byte[] nal = fragment.toByteArray();
            addNal(nal, 0, nal.length);
            fragmentActive = false;
        }
    }

    private void addNal(byte[] b, int off, int len) {
        unit.write(START_CODE, 0, START_CODE.length);
        unit.write(b, off, len);
    }

    /** Emits the pending access unit, if any, with the frame sequence and the delay from the previous frame. */
    private void emit() {
        if (unit.size() == 0) return;
        // Example: with 3 packets lost before this unit, frameSeq goes from 10 to 14, and the
        // decoder reads the gap as 3 lost packets.
        frameSeq = (frameSeq + 1 + lostPackets) & 0xFFFF;
        lostPackets = 0;
        unit.write(frameSeq & 0xFF);
        unit.write((frameSeq >> 8) & 0xFF);
        byte[] frame = unit.toByteArray();
        unit.reset();
        // unitTs is still the emitted unit's timestamp here, because onRtpPacket updates it only
        // after emit. At 90 kHz, dividing by 90 gives ms, so a step of 3000 ticks gives a delay of
        // 33; the mask keeps a 32-bit wraparound positive.
        int delay = prevEmittedTs < 0 ? 0 : (int) (((unitTs - prevEmittedTs) & 0xFFFFFFFFL) / 90);
        prevEmittedTs = unitTs;
        if (listener != null) listener.onFrame(frame, delay);
    }
}
