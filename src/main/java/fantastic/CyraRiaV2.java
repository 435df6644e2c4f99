/*
 * Sets ControlPacket's layout to a 4-byte marker, a 2-byte length, the payload at 14 and a 4-byte
 * CRC trailer, with byte-4 flag checks and trailer checks for received frames; command 0 with an
 * empty payload is its heartbeat, an 18-byte frame.
 */
package fantastic;

/**
 * Wireless and AOA RC frame: marker 55 66 AA BB, flags at 4, length at 5..6, sequence at 7..8,
 * command at 9, payload from 14, CRC32 in the last 4 bytes; a frame is length + 18 bytes.
 */
public class CyraRiaV2 extends ControlPacket {
    private static final byte[] MARKER = {0x55, 0x66, (byte) 0xAA, (byte) 0xBB};

    public CyraRiaV2() {
        super(MARKER, 2, 14, 4, 0);
    }

    public static boolean needsAck(byte[] frame) {
        return hasFlag(frame, 4, FLAG_NEED_ACK);
    }

    public static boolean isAck(byte[] frame) {
        return hasFlag(frame, 4, FLAG_ACK);
    }

    public static int verifyChecksum(byte[] frame) {
        return verify(frame, 4);
    }
}
