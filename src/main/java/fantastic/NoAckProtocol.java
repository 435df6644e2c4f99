/*
 * Sends a subclass's getData bytes unchanged; isNeedAck stays the base's false.
 */
package fantastic;

/**
 * A packet whose bytes are its data and that never waits for an ack.
 */
public abstract class NoAckProtocol extends ParseResult {

    public abstract byte[] getData();

    @Override
    public byte[] getBytes() {
        return getData();
    }
}
