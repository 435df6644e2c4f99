/*
 * Supplies a packet layout with a 4-byte big-endian marker 0x5566AABB, a 16-bit little-endian
 * length in bytes 5 and 6, and 18 bytes of overhead. Checksum and ack tests are delegated to
 * CyraRiaV2. Unless told otherwise, the constructor starts a 500 ms heartbeat. The resync helpers
 * search for the 4-byte marker in the same way as the 2-byte variant.
 */
package rtsp2;

import com.selrevio.imagetransmission.contract.parser.BaseParser;
import com.selrevio.imagetransmission.contract.wrapper.BaseRCWrapper;
import com.selrevio.imagetransmission.log.Logcat;
import fantastic.ParseResult;
import fantastic.CyraRiaV2;
import girl.BulkIo;
import util.ByteUtil;

public class RCWrapperV2 extends BaseRCWrapper {
    public RCWrapperV2(BaseParser parser, BulkIo bulkIo) {
        // Defaults to hasHeart true, so this constructor always starts the heartbeat.
        this(parser, bulkIo, true);
    }

    public RCWrapperV2(BaseParser parser, BulkIo bulkIo, boolean hasHeart) {
        super(parser, bulkIo);
        if (hasHeart) {
            // Runs after super, so the executor the heartbeat needs already exists; it is
            // submitted even when bulkIo is null.
            startHeartbeat(500);
        }
    }

    @Override
    protected int getHeaderLength() {
        return 18;
    }

    @Override
    protected byte[] extractHeader(byte[] data) {
        // Seven bytes cover indices 0 to 6, enough for the marker and both length bytes.
        return ByteUtil.copyRange(data, 0, 7);
    }

    @Override
    protected ParseResult createPacket() {
        return new CyraRiaV2();
    }

    @Override
    protected int readMarker(byte[] data) {
        // Bytes 0x55 0x66 0xAA 0xBB give 0x5566AABB; each mask drops the sign bits that Java's
        // byte-to-int widening adds.
        return ((data[0] << 24) & 0xFF000000)
                | ((data[1] << 16) & 0xFF0000)
                | ((data[2] << 8) & 0xFF00)
                | (data[3] & 0xFF);
    }

    @Override
    protected int getMarker() {
        return 0x5566AABB;
    }

    @Override
    protected boolean needsAck(byte[] origin) {
        return CyraRiaV2.needsAck(origin);
    }

    @Override
    protected int getPacketLength(byte[] raw) {
        // Little-endian: raw[5] = 0x40 and raw[6] = 0x00 give 64.
        return (((raw[6]) << 8) & 0xFF00)
                | (raw[5] & 0xFF);
    }

    @Override
    protected int getTotalLength(int packetLength) {
        // A length of 64 gives a total of 82 bytes.
        return packetLength + 18;
    }

    @Override
    protected boolean isValidPacket(byte[] origin) {
        return CyraRiaV2.verifyChecksum(origin) == 1;
    }

    @Override
    protected byte[] trimToNextPacket(byte[] data) {
        if (data == null || data.length == 0) return null;
        // Four bytes skip the whole marker at the front, so the search cannot match it again.
        int newSearchIndex = 4;

        int length = data.length;
        byte[] subBytes = ByteUtil.copyRange(data, newSearchIndex,
                length - newSearchIndex);
        int index = findHeaderIndex(subBytes);
        Logcat.e("RCWrapperV2", "invalid protocol from full data, throw head and find index: " + index);
        // A null result means no further marker exists in the data.
        if (index == -1) return null;

        data = ByteUtil.copyRange(subBytes, index,
                subBytes.length - index);
        return data;
    }

    @Override
    protected byte[] skipInvalidBytes(byte[] data) {

        int index = findHeaderIndex(data);
        if (index == -1) return null;

        // 从找到的帧头索引开始截取后面的数据
        data = ByteUtil.copyRange(data, index,
                data.length - index);

        return data;
    }

    @Override
    protected boolean isAckPacket(byte[] receive) {
        return CyraRiaV2.isAck(receive);
    }

    private int findHeaderIndex(byte[] data) {
        int result = -1;
        if (data != null) {
            int size = data.length;
            // The bound keeps i + 3 in range; arrays shorter than 4 bytes give -1.
            for (int i = 0; i <= size - 4; i++) {
                // 4个字节合成一个 int 数据来比较帧头
                int sign = ((data[i] << 24) & 0xFF000000)
                        | ((data[i + 1] << 16) & 0xFF0000)
                        | ((data[i + 2] << 8) & 0xFF00)
                        | ((data[i + 3]) & 0xFF);
                if (sign == getMarker()) {
                    result = i;
                    break;
                }
            }
        }
        return result;
    }

}
