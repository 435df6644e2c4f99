/*
 * A fixed packet sent through NoAckProtocol, with the same bytes every time. The sequence number
 * is ignored, and obtainResult hands back this same object.
 */
package rtsp;

import fantastic.NoAckProtocol;
import fantastic.ParseResult;

class StaticPayload extends NoAckProtocol {

    // Interleaved RTCP receiver report followed by an SDES packet
    private static byte[] payload = new byte[]{
            0x24, 1, 0, 0x34, (byte) 0x81, (byte) 0xC9,
            0, 7, (byte) 0xF7, (byte) 0xD1, (byte) 0x83,
            (byte) 0xA9, (byte) 0xB9, (byte) 0xA1, (byte) 0x85, 0x6C, (byte) 0xFF,
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x00, 0x01, (byte) 0x92, (byte) 0xBC,
            0x00, 0, 7, 0x1C, 0, 0, 0, 0,
            0, 0, 0, 0, (byte) 0x81, (byte) 0xCA, 0, 4,
            (byte) 0xF7, (byte) 0xD1, (byte) 0x83, (byte) 0xA9, 0x01, 0x07, 0x6A, 0x61,
            0x6E, 0x65, 0x64, 0x6F, 0x65, 0x00, 0x00, 0x00
    };

    public StaticPayload() {
    }

    @Override
    public byte[] getData() {
        // The shared static array itself is returned, so writing into it changes every later send.
        return payload;
    }

    @Override
    public void setSequence(int sequence) {

    }

    @Override
    public ParseResult obtainResult(ParseResult parseResult) {
        return this;
    }
}
