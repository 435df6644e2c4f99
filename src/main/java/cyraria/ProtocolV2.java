/*
 * Builds and checks camera command frames for the TCP camera link, using ControlPacket's framing.
 * The constructor fixes the layout sizes and the heartbeat command. The static builders take a
 * pooled packet and overwrite its command, flags and payload through set, and the static checks
 * read flags and the CRC trailer straight from received bytes. Every builder sends flags 0, so
 * none of these requests asks for an ack, and each returns the same packet object it was given.
 */
package cyraria;

import fantastic.ControlPacket;
import fantastic.ParseResult;

/**
 * TCP camera frame: marker 55 66 AA BB, flags at 4, length at 5..8, sequence at 9..10, command at
 * 11, payload from 16, CRC32 in the last 4 bytes; a frame is length + 20 bytes. A request carries
 * the command id of the report that answers it.
 */
public class ProtocolV2 extends ControlPacket {
    private static final byte[] MARKER = {0x55, 0x66, (byte) 0xAA, (byte) 0xBB};

    public static final class Commands {
        public static final int recordStatusCommand = 0x80;
        public static final int streamCommand = 0x83;
        public static final int heartbeatCommand = 0x84;
        public static final int autoRecordCommand = 0x85;
        public static final int modeCommand = 0x87;
        public static final int dateTimeCommand = 0x91;
        public static final int versionCommand = 0x94;
        public static final int gimbalZoomCommand = 0xA0;
        public static final int tripodConfigCommand = 0xA2;

        private Commands() {
        }
    }

    public ProtocolV2() {
        // A 4-byte length field, the payload at 16 and a 4-byte CRC trailer give the length + 20
        // frame size; heartbeats use heartbeatCommand with an empty payload.
        super(MARKER, 4, 16, 4, Commands.heartbeatCommand);
    }

    public static boolean needsAck(byte[] frame) {
        // Byte 4 is the one just after the 4-byte marker; a null frame, or one of 4 bytes or
        // fewer, gives false.
        return hasFlag(frame, 4, FLAG_NEED_ACK);
    }

    public static boolean isAck(byte[] frame) {
        return hasFlag(frame, 4, FLAG_ACK);
    }

    public static int verifyChecksum(byte[] frame) {
        // Checks only the trailer against the CRC32 of all bytes before it, not the marker or the
        // length field, and gives 1 or -1.
        return verify(frame, 4);
    }

    public static ParseResult getVersion(ProtocolV2 packet) {
        // An empty payload gives a 20-byte frame with the CRC at bytes 16..19.
        return packet.set(Commands.versionCommand, 0);
    }

    public static ParseResult setAutoRecord(ProtocolV2 packet, boolean value) {
        return packet.set(Commands.autoRecordCommand, 0, (byte) (value ? 1 : 0));
    }

    public static ParseResult getStream(ProtocolV2 packet, int value) {
        // Only the low 8 bits of value are sent, so 256 goes out as 0.
        return packet.set(Commands.streamCommand, 0, (byte) value);
    }

    public static ParseResult getRecordStatus(ProtocolV2 packet) {
        return packet.set(Commands.recordStatusCommand, 0);
    }

    public static ParseResult getGimbalZoomInfo(ProtocolV2 packet) {
        return packet.set(Commands.gimbalZoomCommand, 0);
    }

    public static ParseResult getTripodConfig(ProtocolV2 packet) {
        return packet.set(Commands.tripodConfigCommand, 0);
    }

    public static ParseResult getMode(ProtocolV2 packet) {
        return packet.set(Commands.modeCommand, 0);
    }

    public static ParseResult setDateTime(ProtocolV2 packet, int year, int month, int day, int hour, int minute, int second) {
        // The year takes two bytes, low byte first, so year 0x0102 becomes 02 01; the 7-byte
        // payload makes a 27-byte frame, and every other field keeps only its low 8 bits.
        return packet.set(Commands.dateTimeCommand, 0, (byte) year, (byte) (year >> 8), (byte) month,
                (byte) day, (byte) hour, (byte) minute, (byte) second);
    }
}
