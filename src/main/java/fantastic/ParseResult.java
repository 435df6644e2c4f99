/*
 * Base sendable packet: getBytes gives the wire bytes, setSequence and isNeedAck let a sender
 * number packets and wait for acks, and buildHeartbeat gives the idle packet. Subclasses override
 * these; this class sends its bytes field unchanged.
 */
package fantastic;

/**
 * A packet that the wrappers queue and send. Subclasses give the frame layout; this base sends its
 * bytes as they are, asks for no ack and uses itself as heartbeat and result.
 */
public class ParseResult {
    protected byte[] bytes;

    public byte[] toBytes() {
        return getBytes();
    }

    public byte[] getBytes() {
        return bytes;
    }

    /**
     * Does nothing, so packets of this class carry no sequence.
     */
    public void setSequence(int sequence) {
    }

    public boolean isNeedAck() {
        return false;
    }

    /**
     * The packet that the heartbeat thread queues; the base gives the result of obtainResult.
     */
    public ParseResult buildHeartbeat(ParseResult packet) {
        return obtainResult(packet);
    }

    public ParseResult obtainResult(ParseResult packet) {
        return packet;
    }

    /**
     * 1-byte sum of the first len bytes, 0..255.
     */
    public static int calculateChecksum(byte[] data, int len) {
        int sum = 0;
        for (int i = 0; i < len; i++) {
            sum += data[i] & 0xFF;
        }
        // Keeps the low byte of the sum, e.g. FF 02 sums to 0x101 and gives 1; len must not exceed
        // data.length.
        return sum & 0xFF;
    }
}
