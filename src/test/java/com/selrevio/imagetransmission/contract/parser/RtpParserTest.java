/*
 * Feeds RtpParser with RTSP interleaved blocks and records every frame and delay it reports. Built
 * with 1 the parser unpacks H.264, and with 2 it unpacks H.265. Each expected frame is its NALs
 * with 00 00 00 01 start codes, plus two bytes counting emitted frames from 1; the count skips a
 * number when a fragment is lost. The delay is 0 for the first frame, then the timestamp step at
 * 90 kHz in milliseconds, so 3600 ticks give 40.
 */
package com.selrevio.imagetransmission.contract.parser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class RtpParserTest {

    private final List<byte[]> frames = new ArrayList<>();
    private final List<Integer> delays = new ArrayList<>();

    private RtpParser parser(int mime) {
        RtpParser p = new RtpParser(mime, 96);
        p.setFrameListener((frame, delay) -> { frames.add(frame); delays.add(delay); });
        return p;
    }

    /** Interleaved block with a plain RTP header (no CSRC, extension or padding). */
    private static byte[] rtp(int pt, int seq, long ts, boolean marker, int... payload) {
        byte[] pkt = new byte[12 + payload.length];
        // 0x80 is version 2 with no padding, extension or CSRC, so the payload starts at byte 12.
        pkt[0] = (byte) 0x80;
        pkt[1] = (byte) ((marker ? 0x80 : 0) | pt);
        pkt[2] = (byte) (seq >> 8); pkt[3] = (byte) seq;
        for (int i = 0; i < 4; i++) pkt[4 + i] = (byte) (ts >> (24 - 8 * i));
        for (int i = 0; i < payload.length; i++) pkt[12 + i] = (byte) payload[i];
        return block(0, pkt);
    }

    private static byte[] block(int channel, byte[] pkt) {
        byte[] out = new byte[4 + pkt.length];
        out[0] = '$'; out[1] = (byte) channel;
        out[2] = (byte) (pkt.length >> 8); out[3] = (byte) pkt.length;
        System.arraycopy(pkt, 0, out, 4, pkt.length);
        return out;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }

    private static byte[] bytes(int... v) {
        byte[] out = new byte[v.length];
        for (int i = 0; i < v.length; i++) out[i] = (byte) v[i];
        return out;
    }

    @Test
    public void singleNalWithFrameSequenceDelayAndFullHeader() {
        RtpParser p = parser(1);
        p.parse(rtp(96, 0x1234, 0xFFFFFF00L, true, 0x65, 0x01, 0x02));
        // CC=1, X and P set; timestamp wraps past 2^32 (+9000 ticks = 100 ms).
        byte[] pkt = bytes(0xB1, 0xE0, 0x12, 0x35, 0x00, 0x00, 0x22, 0x28, 0, 0, 0, 1,
                9, 9, 9, 9, 0xBE, 0xDE, 0, 1, 7, 7, 7, 7, 0x41, 0x0A, 0, 0, 3);
        // The payload follows 12 header bytes, a 4-byte CSRC and an 8-byte extension; the final
        // byte 3 strips three padding bytes, leaving 0x41 0x0A.
        p.parse(block(0, pkt));
        assertEquals(2, frames.size());
        assertArrayEquals(bytes(0, 0, 0, 1, 0x65, 1, 2, 1, 0), frames.get(0));
        assertArrayEquals(bytes(0, 0, 0, 1, 0x41, 0x0A, 2, 0), frames.get(1));
        assertEquals(Arrays.asList(0, 100), delays);
    }

    @Test
    public void stapASplitsIntoNals() {
        // Type 24 is STAP-A: each NAL follows its own 16-bit size, 2 then 3, and both go out in
        // one frame.
        parser(1).parse(rtp(96, 7, 1000, true, 24, 0, 2, 0x67, 0xAA, 0, 3, 0x68, 0xBB, 0xCC));
        assertEquals(1, frames.size());
        assertArrayEquals(bytes(0, 0, 0, 1, 0x67, 0xAA, 0, 0, 0, 1, 0x68, 0xBB, 0xCC, 1, 0),
                frames.get(0));
    }

    @Test
    public void fuAReassembledAcrossAwkwardSplitsAndStrayText() {
        // Indicator 0x7C with FU headers 0x85, 0x05 and 0x45 marks start, middle and end of a type
        // 5 NAL, rebuilt as header 0x65; sequence wraps from 0xFFFF to 0.
        byte[] stream = concat(rtp(96, 0xFFFF, 5000, false, 0x7C, 0x85, 1, 2),
                "RTSP/1.0 200 OK\r\nCSeq: 5\r\n\r\n".getBytes(),
                rtp(96, 0, 5000, false, 0x7C, 0x05, 3),
                rtp(96, 1, 5000, true, 0x7C, 0x45, 4, 5));
        byte[] expected = bytes(0, 0, 0, 1, 0x65, 1, 2, 3, 4, 5, 1, 0);
        // Each chunk size splits the blocks and the RTSP reply text at different points, and every
        // split must give the same single frame.
        for (int chunk : new int[] {1, 2, 3, 5, 7, stream.length}) {
            frames.clear();
            RtpParser p = parser(1);
            for (int i = 0; i < stream.length; i += chunk) {
                p.parse(Arrays.copyOfRange(stream, i, Math.min(stream.length, i + chunk)));
            }
            assertEquals("chunk " + chunk, 1, frames.size());
            assertArrayEquals("chunk " + chunk, expected, frames.get(0));
        }
    }

    @Test
    public void lostFragmentOrMissingStartDropsOnlyThatNal() {
        RtpParser p = parser(1);
        p.parse(concat(rtp(96, 10, 100, false, 0x7C, 0x85, 1),
                /* seq 11 lost: the frame sequence skips one */ rtp(96, 12, 100, false, 0x7C, 0x45, 3),
                rtp(96, 13, 100, false, 0x7C, 0x41, 4), // continuation without start
                rtp(96, 14, 100, true, 0x41, 9)));
        // The FU started at 10 dies when 11 is missing, 13 has an end bit but no start, and only
        // the plain NAL at 14 comes out, numbered 2.
        assertEquals(1, frames.size());
        assertArrayEquals(bytes(0, 0, 0, 1, 0x41, 9, 2, 0), frames.get(0));
    }

    @Test
    public void rtcpOtherPayloadTypeAndWrongVersionIgnored() {
        RtpParser p = parser(1);
        byte[] rtcp = block(1, bytes(0x80, 200, 0, 6, 1, 2, 3, 4, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0));
        byte[] v1 = rtp(96, 3, 10, true, 0x65, 1);
        // Byte 4 is the first RTP byte after the interleave header; 0x40 makes it version 1.
        v1[4] = 0x40;
        p.parse(concat(rtcp, rtp(97, 1, 10, true, 0x65, 1), v1, rtp(96, 2, 10, true, 0x41, 2)));
        assertEquals(1, frames.size());
        // Frame number 1 shows that the RTCP block, the type 97 packet and the version 1 packet
        // were neither emitted nor counted.
        assertArrayEquals(bytes(0, 0, 0, 1, 0x41, 2, 1, 0), frames.get(0));
    }

    @Test
    public void h265FuAndApRebuildHeaders() {
        RtpParser p = parser(2);
        // FU indicator 49 with layer-id msb set (0x63), FU type 19 (IDR_W_RADL) -> header 0x27 0x01.
        p.parse(concat(rtp(96, 1, 0, false, 0x63, 0x01, 0x93, 0xA, 0xB),
                rtp(96, 2, 0, false, 0x63, 0x01, 0x13, 0xC),
                rtp(96, 3, 0, true, 0x63, 0x01, 0x53, 0xD)));
        // Type 48 aggregation packet with NALs of 3 and 2 bytes, 3600 ticks after the previous
        // unit.
        p.parse(rtp(96, 4, 3600, true, 0x60, 0x01, 0, 3, 0x40, 0x01, 0xE, 0, 2, 0x42, 0x01));
        assertEquals(2, frames.size());
        assertArrayEquals(bytes(0, 0, 0, 1, 0x27, 0x01, 0xA, 0xB, 0xC, 0xD, 1, 0), frames.get(0));
        assertArrayEquals(bytes(0, 0, 0, 1, 0x40, 0x01, 0xE, 0, 0, 0, 1, 0x42, 0x01, 2, 0),
                frames.get(1));
        assertEquals(Arrays.asList(0, 40), delays);
    }

    @Test
    public void timestampChangeEmitsPendingUnitWithoutMarker() {
        RtpParser p = parser(1);
        // Without a marker and with an unchanged timestamp, both NALs wait in one pending unit.
        p.parse(concat(rtp(96, 1, 1000, false, 0x41, 1), rtp(96, 2, 1000, false, 0x41, 2)));
        assertEquals(0, frames.size());
        // A new timestamp flushes the pending unit as one frame.
        p.parse(rtp(96, 3, 4600, false, 0x41, 3));
        p.parse(rtp(96, 4, 8200, true, 0x41, 4));
        assertEquals(3, frames.size());
        assertArrayEquals(bytes(0, 0, 0, 1, 0x41, 1, 0, 0, 0, 1, 0x41, 2, 1, 0), frames.get(0));
        assertArrayEquals(bytes(0, 0, 0, 1, 0x41, 3, 2, 0), frames.get(1));
        assertArrayEquals(bytes(0, 0, 0, 1, 0x41, 4, 3, 0), frames.get(2));
        assertEquals(Arrays.asList(0, 40, 40), delays);
    }
}
