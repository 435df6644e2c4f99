/*
 * Sets ControlPacket's layout to a 2-byte marker, a 2-byte length and a 2-byte trailer, and gives
 * flag and CRC checks for received frames in that layout; its heartbeat is command 0 with no
 * payload, a 10-byte frame.
 */
package fantastic;

/**
 * USB serial RC frame: marker 55 66, flags at 2, length at 3..4, sequence at 5..6, command at 7,
 * payload from 8, the low 16 bits of the CRC32 in the last 2 bytes; a frame is length + 10 bytes.
 */
public class CyraRiaV1 extends ControlPacket {
    private static final byte[] MARKER = {0x55, 0x66};

    public CyraRiaV1() {
        super(MARKER, 2, 8, 2, 0);
    }

    public static boolean needsAck(byte[] frame) {
        return hasFlag(frame, 2, FLAG_NEED_ACK);
    }

    public static boolean isAck(byte[] frame) {
        return hasFlag(frame, 2, FLAG_ACK);
    }

    public static int verifyChecksum(byte[] frame) {
        return verify(frame, 2);
    }
}
