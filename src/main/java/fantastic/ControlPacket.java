/*
 * Serializes command packets into marker-led frames with a CRC32 trailer, and checks such frames
 * when they arrive. A subclass passes the marker, field sizes and heartbeat command to the
 * constructor. set then loads one packet's fields, the sender may stamp a sequence with
 * setSequence, and getBytes lays the frame out fresh on each call. The static helpers hasFlag and
 * verify work on raw received bytes and need no packet instance.
 */
package fantastic;

import java.util.zip.CRC32;

/**
 * A framed RC packet: marker, flags, little-endian payload length, little-endian sequence (2
 * bytes), command id, zero bytes up to the payload, the payload, then the CRC32 of everything
 * before it, little-endian, cut to the trailer's size. Subclasses give the sizes and the
 * heartbeat's command.
 */
public abstract class ControlPacket extends ParseResult {
    /** The sender waits for an ack of this packet. */
    public static final int FLAG_NEED_ACK = 0x01;
    /** This packet is an ack. */
    public static final int FLAG_ACK = 0x02;
    public static final int CMD_DECODE_CONFIG = 43;

    private final byte[] marker;
    private final int lengthSize;
    private final int payloadOffset;
    private final int trailerSize;
    private final int heartbeatCommand;

    private int flags;
    private int sequence;
    private int command;
    /**
     * Starts empty so getBytes works before the first set.
     */
    private byte[] payload = new byte[0];

    protected ControlPacket(byte[] marker, int lengthSize, int payloadOffset, int trailerSize, int heartbeatCommand) {
        this.marker = marker;
        this.lengthSize = lengthSize;
        this.payloadOffset = payloadOffset;
        this.trailerSize = trailerSize;
        this.heartbeatCommand = heartbeatCommand;
    }

    /**
     * Sets every field that a sent packet carries, so a packet taken from the pool keeps nothing
     * of its last use.
     */
    public ControlPacket set(int command, int flags, byte... payload) {
        this.command = command;
        this.flags = flags;
        // The array is kept, not copied, so changing it before getBytes changes the frame.
        this.payload = payload;
        // The sequence is cleared here, so setSequence must come after set to take effect.
        this.sequence = 0;
        return this;
    }

    @Override
    public byte[] getBytes() {
        int end = payloadOffset + payload.length;
        // Frame size is payloadOffset + payload + trailer; the bytes between the command and
        // payloadOffset stay zero from allocation.
        byte[] frame = new byte[end + trailerSize];
        System.arraycopy(marker, 0, frame, 0, marker.length);
        int index = marker.length;
        frame[index++] = (byte) flags;
        // Writes payload.length in lengthSize bytes, e.g. 7 with size 4 as 07 00 00 00; a length
        // too large for the field loses its high bytes.
        index = putLittleEndian(frame, index, payload.length, lengthSize);
        // Only the low 16 bits of sequence are sent.
        index = putLittleEndian(frame, index, sequence, 2);
        frame[index] = (byte) command;
        System.arraycopy(payload, 0, frame, payloadOffset, payload.length);
        // The CRC covers marker through payload, and putLittleEndian keeps its low trailerSize
        // bytes, so a 2-byte trailer carries the low 16 bits.
        putLittleEndian(frame, end, crc(frame, end), trailerSize);
        return frame;
    }

    @Override
    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    @Override
    public boolean isNeedAck() {
        return (flags & FLAG_NEED_ACK) != 0;
    }

    @Override
    public ParseResult buildHeartbeat(ParseResult packet) {
        // The argument must be a ControlPacket, or the cast throws ClassCastException; it is
        // reused, not copied.
        return ((ControlPacket) packet).set(heartbeatCommand, 0);
    }

    /**
     * The ack of a decode config: the same command with the ack flag and no payload.
     */
    public static ParseResult buildControlCommand(ControlPacket packet) {
        return packet.set(CMD_DECODE_CONFIG, FLAG_ACK);
    }

    protected static boolean hasFlag(byte[] frame, int flagIndex, int flag) {
        // Null or too-short frames give false instead of throwing.
        return frame != null && frame.length > flagIndex && (frame[flagIndex] & flag) != 0;
    }

    /**
     * Returns 1 when the trailer matches the frame, else -1.
     */
    protected static int verify(byte[] frame, int trailerSize) {
        // A frame no longer than the trailer has nothing to check.
        if (frame == null || frame.length <= trailerSize) return -1;
        int end = frame.length - trailerSize;
        long received = 0;
        // Rebuilds the little-endian trailer by reading from its last byte down, so trailer bytes
        // 78 56 34 12 give 0x12345678.
        for (int i = trailerSize - 1; i >= 0; i--) {
            received = (received << 8) | (frame[end + i] & 0xFF);
        }
        // The mask cuts the CRC to the trailer's width, 0xFFFF for 2 bytes or 0xFFFFFFFF for 4,
        // before the comparison.
        return (crc(frame, end) & ((1L << (8 * trailerSize)) - 1)) == received ? 1 : -1;
    }

    private static long crc(byte[] data, int len) {
        CRC32 crc32 = new CRC32();
        crc32.update(data, 0, len);
        return crc32.getValue();
    }

    /**
     * Writes size bytes of value, lowest first, and returns the index just past them so calls can
     * be chained.
     */
    private static int putLittleEndian(byte[] target, int index, long value, int size) {
        for (int i = 0; i < size; i++) {
            target[index + i] = (byte) (value >> (8 * i));
        }
        return index + size;
    }
}
