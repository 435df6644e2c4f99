/*
 * Supplies one packet layout to BaseRCWrapper: a 2-byte big-endian marker 0x5566, a 16-bit
 * little-endian length in bytes 3 and 4, and 10 bytes added to that length for the full size.
 * Checksum, ack and needs-ack tests are delegated to CyraRiaV1, and two resync helpers cut data
 * back to the next marker. Unlike the other wrappers, it starts no heartbeat.
 */
package rtsp2;

import com.selrevio.imagetransmission.contract.parser.BaseParser;
import com.selrevio.imagetransmission.contract.wrapper.BaseRCWrapper;
import com.selrevio.imagetransmission.log.Logcat;
import fantastic.ParseResult;
import fantastic.CyraRiaV1;
import girl.UsbChannel;
import util.ByteUtil;

public class RCWrapper extends BaseRCWrapper {
    public RCWrapper(BaseParser parser, UsbChannel channel) {
        super(parser, channel);
    }

    @Override
    protected int getHeaderLength() {
        return 10;
    }

    @Override
    protected byte[] extractHeader(byte[] data) {
        // Five bytes cover indices 0 to 4, the ones readMarker and getPacketLength read.
        return ByteUtil.copyRange(data, 0, 5);
    }

    @Override
    protected ParseResult createPacket() {
        return new CyraRiaV1();
    }

    @Override
    protected int readMarker(byte[] data) {
        // Big-endian, masked to undo Java's byte sign extension: bytes 0x55, 0x66 give 0x5566.
        return (((data[0]) << 8) & 0xFF00)
                | ((data[1]) & 0xFF);
    }

    @Override
    protected int getMarker() {
        return 0x5566;
    }

    @Override
    protected boolean needsAck(byte[] origin) {
        return CyraRiaV1.needsAck(origin);
    }

    @Override
    protected int getPacketLength(byte[] raw) {
        // Little-endian: raw[3] = 0x20 and raw[4] = 0x01 give 0x0120, which is 288.
        return (((raw[4]) << 8) & 0xFF00)
                | (raw[3] & 0xFF);
    }

    @Override
    protected int getTotalLength(int packetLength) {
        // A length of 288 gives a total of 298 bytes.
        return packetLength + 10;
    }

    @Override
    protected boolean isValidPacket(byte[] origin) {
        return CyraRiaV1.verifyChecksum(origin) == 1;
    }

    @Override
    protected byte[] trimToNextPacket(byte[] data) {
        if (data == null || data.length == 0) return null;
        // Starting at 2 skips the marker at the front, so the search finds the next marker and not
        // the same one.
        int newSearchIndex = 2;

        int length = data.length;
        byte[] subBytes = ByteUtil.copyRange(data, newSearchIndex,
                length - newSearchIndex);
        int index = findHeaderIndex(subBytes);
        Logcat.e("RCWrapper", "invalid protocol from full data, throw head and find index: " + index);
        // The index is relative to subBytes, which is why the cut below is taken from subBytes.
        if (index == -1) return null;

        data = ByteUtil.copyRange(subBytes, index,
                subBytes.length - index);
        return data;
    }

    @Override
    protected byte[] skipInvalidBytes(byte[] data) {

        int index = findHeaderIndex(data);
        // When the marker is already at index 0, the result is a copy of the whole array.
        if (index == -1) return null;

        // 从找到的帧头索引开始截取后面的数据
        data = ByteUtil.copyRange(data, index,
                data.length - index);

        return data;
    }

    @Override
    protected boolean isAckPacket(byte[] receive) {
        return CyraRiaV1.isAck(receive);
    }

    private int findHeaderIndex(byte[] data) {
        int result = -1;
        if (data != null) {
            int size = data.length;
            // The bound keeps i + 1 in range; arrays shorter than 2 bytes give -1.
            for (int i = 0; i <= size - 2; i++) {
                // 2个字节合成一个 short 数据来比较帧头
                int sign = ((data[i] << 8) & 0xFF00)
                        | ((data[i + 1]) & 0xFF);
                if (sign == getMarker()) {
                    result = i;
                    break;
                }
            }
        }
        return result;
    }
}
