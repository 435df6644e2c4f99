/*
 * Reassembles framed packets from a byte stream. processData joins leftover bytes with new input,
 * then parseData walks the buffer: it checks the header marker and expected length, caches a
 * partial packet, splits joined packets, and skips bytes until a frame lines up. Each complete,
 * valid packet goes to parseOneFullPackage. That method wakes a writer waiting on writeLock when
 * the packet is an acknowledgement, and queues the parser's reply when the packet asks for one.
 * Subclasses supply the frame layout through the abstract hooks.
 */
package com.selrevio.imagetransmission.contract.wrapper;

import com.selrevio.imagetransmission.contract.parser.BaseParser;
import com.selrevio.imagetransmission.log.Logcat;

import rtsp2.BaseWrapper;
import fantastic.ParseResult;
import girl.BulkIo;
import util.ByteUtil;

public abstract class BaseRCWrapper extends BaseWrapper {
    /**
     * Holds bytes from earlier calls that did not yet form a full packet; parseData sets it, and
     * processData prepends and clears it.
     */
    private byte[] cachedData = null;

    public BaseRCWrapper(BaseParser parser, BulkIo bulkIo) {
        super(parser, bulkIo);
        // Registers this wrapper with the parser so the parser can reach it.
        parser.setWrapper(this);
    }

    private void parseData(byte[] buffer) {
        // A buffer shorter than one header cannot be checked, so the whole buffer is cached until
        // more bytes arrive.
        if (buffer.length >= getHeaderLength()) {
            byte[] data = extractHeader(buffer);
            if (readMarker(data) == getMarker()) {
                int length = getPacketLength(data);
                // Example: if getPacketLength reads 10 and getTotalLength turns that into 18, then
                // a 12 byte buffer is cached, an 18 byte buffer is one packet, and a 25 byte
                // buffer yields one packet plus 7 bytes that are parsed again.
                int total = getTotalLength(length);
                if (buffer.length == total) {
                    if (isValidPacket(buffer)) {
                        parseOneFullPackage(buffer);
                    } else {
                        // A frame of the right size that fails isValidPacket is abandoned, and the
                        // subclass finds where the next frame may start. A null result discards
                        // the rest of the bytes.
                        byte[] newBuffer = trimToNextPacket(buffer);
                        if (newBuffer != null) {
                            parseData(newBuffer);
                        }
                    }
                } else if (buffer.length < total) {
                    Logcat.e("BaseRCWrapper", "data not enough, cache them....");
                    cachedData = buffer;
                    return;
                } else {
                    // The buffer holds more than one frame, so the first total bytes are checked
                    // alone and the remainder is parsed recursively, one packet per call depth.
                    byte[] newBuff = ByteUtil.copyRange(buffer, 0, total);
                    if (isValidPacket(newBuff)) {
                        parseOneFullPackage(newBuff);
                        byte[] newBuff2 = ByteUtil.copyRange(buffer, total, buffer.length - total);
                        parseData(newBuff2);
                        return;
                    } else {
                        byte[] newBuffer = trimToNextPacket(buffer);
                        if (newBuffer != null) {
                            parseData(newBuffer);
                        }
                        return;
                    }
                }
            } else {
                // A marker mismatch means the buffer does not start on a frame, so the subclass
                // drops leading bytes and parsing retries on what remains.
                byte[] newBuffer = skipInvalidBytes(buffer);
                if (newBuffer != null) {
                    parseData(newBuffer);
                }
            }
        } else {
            cachedData = buffer;
        }
    }

    private void parseOneFullPackage(byte[] packet) {
        // An ack packet sets ackReceived under writeLock and notifies, which releases a writer
        // blocked waiting for it. The packet is still passed to the parser below.
        if (isAckPacket(packet)) {
            Logcat.d("BaseRCWrapper", "parseOneFullPackage, this is ack package: " + ByteUtil.toHexString(packet));
            synchronized (writeLock) {
                ackReceived = true;
                writeLock.notify();
            }
        }
        // needsAck is read from the raw packet before parse runs. A null parse result means no
        // reply is queued, and only an error is logged.
        boolean needAck = needsAck(packet);
        ParseResult result = parser.parse(packet);
        if (needAck) {
            if (result != null) {
                Logcat.d("BaseRCWrapper", "parseOneFullPackage, write a ack protocol: " + ByteUtil.toHexString(result.getBytes()));
                enqueue(result);
            } else {
                Logcat.e("BaseRCWrapper", "parseOneFullPackage, wrong akc protocol!!!");
            }
        }
    }

    /**
     * 实际的数据处理
     * 由于底层使用IO流实现，收到的数据不一定是完整的数据包，所以需要处理半包、粘包
     *
     * @param buffer 当前缓冲区的数据
     */
    @Override
    protected void processData(byte[] buffer) {
        if (buffer == null) {
            Logcat.d("BaseRCWrapper", "buff = null !!! ");
            return;
        }
        if (cachedData != null) {
            // Leftover bytes go first so a frame split across two reads is rebuilt in order.
            // Clearing the cache stops the same bytes from being used twice.
            buffer = ByteUtil.concat(cachedData, buffer);
            cachedData = null;
        }

        parseData(buffer);
    }

    /**
     * These hooks define the frame: header size and extraction, the marker read versus the marker
     * expected, how payload length becomes total frame size, a validity check, and two ways to
     * resync after a bad frame.
     */
    protected abstract int getHeaderLength();

    protected abstract byte[] extractHeader(byte[] buffer);

    protected abstract int readMarker(byte[] packet);

    protected abstract int getMarker();

    protected abstract boolean needsAck(byte[] packet);

    protected abstract int getPacketLength(byte[] packet);

    protected abstract int getTotalLength(int length);

    protected abstract boolean isValidPacket(byte[] packet);

    protected abstract byte[] trimToNextPacket(byte[] packet);

    protected abstract byte[] skipInvalidBytes(byte[] packet);

    protected abstract boolean isAckPacket(byte[] packet);
}
