/*
 * Adapts an RtspMessage to the NoAckProtocol type. The data sent is the message's bytes, and the
 * sequence number handed in is written as the first header, CSeq. setWrapped must be called before
 * getData or setSequence. Reply parsing produces a StaticPayload.
 */
package rtsp;

import fantastic.NoAckProtocol;
import fantastic.ParseResult;

public class SequencedRequest extends NoAckProtocol {

    private RtspMessage wrapped;

    public SequencedRequest() {
    }

    public void setWrapped(RtspMessage message) {
        wrapped = message;
    }
    @Override
    public byte[] getData() {
        return wrapped.toBytes();
    }

    @Override
    public void setSequence(int sequence) {
        // Each call inserts a new CSeq at the front, so calling twice leaves two CSeq lines.
        wrapped.insertHeader("CSeq", String.valueOf(sequence), 0);
    }

    @Override
    public ParseResult obtainResult(ParseResult parseResult) {
        // A StaticPayload that is passed in is reused; anything else is replaced with a new one.
        if (parseResult instanceof StaticPayload) {
            return parseResult;
        }
        return new StaticPayload();
    }

}
