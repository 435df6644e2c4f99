/*
 * Immutable snapshot of one stream's counters, built by the clients' getAttributes and
 * getConnectionInfo; toString prints every field.
 */
package connect;

/**
 * One stream's figures at the time it was asked: lost packets, last sequence, last frame size and
 * the bytes received since the previous call.
 */
public class ConnAttribute {
    private final String name;
    /**
     * Clients pass 0 for the counters when no parser exists.
     */
    private final long lossCount;
    private final int seq;
    private final int frameSize;
    /**
     * A per-call delta, not a running total, since it comes from the wrapper's takeReceivedBytes.
     */
    private final long receivedBytes;

    public ConnAttribute(String name, long lossCount, int seq, int frameSize, long receivedBytes) {
        this.name = name;
        this.lossCount = lossCount;
        this.seq = seq;
        this.frameSize = frameSize;
        this.receivedBytes = receivedBytes;
    }

    public String getName() {
        return name;
    }

    public long getLossCount() {
        return lossCount;
    }

    public int getSeq() {
        return seq;
    }

    public int getFrameSize() {
        return frameSize;
    }

    public long getReceivedBytes() {
        return receivedBytes;
    }

    @Override
    public String toString() {
        return "ConnAttribute{name='" + name + "', lossCount=" + lossCount + ", seq=" + seq
                + ", frameSize=" + frameSize + ", receivedBytes=" + receivedBytes + '}';
    }
}
