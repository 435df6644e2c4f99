/*
 * Supplies a packet layout with a 4-byte big-endian marker 0x5566AABB, a 4-byte little-endian
 * length in bytes 5 to 8, and 20 bytes of overhead. Checksum and ack tests are delegated to
 * ProtocolV2, and a 1000 ms heartbeat starts on construction. Each request or send method follows
 * the same path: take a packet from the pool, cast it to ProtocolV2, let a ProtocolV2 builder fill
 * it, then queue whatever the builder returns. The enqueue override logs every packet in hex
 * before handing it to the base queue, and heartbeats reach it too, since the heartbeat loop calls
 * enqueue.
 */
package rtsp2;

import com.selrevio.imagetransmission.contract.parser.BaseParser;
import com.selrevio.imagetransmission.contract.wrapper.BaseRCWrapper;
import com.selrevio.imagetransmission.log.Logcat;
import fantastic.ParseResult;
import girl.BulkIo;
import cyraria.ProtocolV2;
import util.ByteUtil;

import java.util.Calendar;

public class TcpWrapper extends BaseRCWrapper {

    public TcpWrapper(BaseParser parser, BulkIo connectionPort) {
        super(parser, connectionPort);
        // The heartbeat is started unconditionally, even when connectionPort is null, because the
        // base executor exists either way.
        startHeartbeat(1000);
    }

    @Override
    protected int getHeaderLength() {
        return 20;
    }

    @Override
    protected byte[] extractHeader(byte[] data) {
        // The first 9 bytes cover the marker (0..3), byte 4 and the length (5..8), which is enough
        // for readMarker and getPacketLength.
        return ByteUtil.copyRange(data, 0, 9);
    }

    @Override
    protected int readMarker(byte[] data) {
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
        return ProtocolV2.needsAck(origin);
    }

    @Override
    protected int getPacketLength(byte[] raw) {
        // 小端的4字节长度
        return (raw[5] & 0xFF)
                | ((raw[6] << 8) & 0xFF00)
                | ((raw[7] << 16) & 0xFF0000)
                | ((raw[8] << 24) & 0xFF000000);
    }

    @Override
    protected int getTotalLength(int packetLength) {
        // A length of 16 gives a total of 36 bytes.
        return packetLength + 20;
    }

    @Override
    protected boolean isValidPacket(byte[] origin) {
        return ProtocolV2.verifyChecksum(origin) == 1;
    }

    @Override
    protected byte[] trimToNextPacket(byte[] data) {
        if (data == null || data.length == 0) return null;
        // Four bytes skip the marker at the front, so the search moves past it.
        int newSearchIndex = 4;

        int length = data.length;

        byte[] subBytes = ByteUtil.copyRange(data, newSearchIndex,
                length - newSearchIndex);
        int index = findHeaderIndex(subBytes);
        Logcat.e("TcpWrapper", "invalid protocol from full data, throw head and find index: " + index);
        if (index == -1) return null;

        data = ByteUtil.copyRange(subBytes, index,
                subBytes.length - index);

        return data;
    }

    @Override
    protected byte[] skipInvalidBytes(byte[] data) {
        // Null when no marker exists; otherwise the data from the first marker on.
        int index = findHeaderIndex(data);
        if (index == -1) return null;

        // 从找到的帧头索引开始截取后面的数据
        data = ByteUtil.copyRange(data, index,
                data.length - index);

        return data;
    }

    @Override
    protected boolean isAckPacket(byte[] receive) {
        return ProtocolV2.isAck(receive);
    }

    @Override
    protected ParseResult createPacket() {
        return new ProtocolV2();
    }

    public void requestVersion() {
        // The cast relies on the pool holding only ProtocolV2 objects, which is what createPacket
        // supplies.
        ParseResult obj = obtainPacket();
        // The builder's return value is what gets queued, so the builder decides which object is
        // sent.
        obj = ProtocolV2.getVersion((ProtocolV2) obj);
        enqueue(obj);
    }

    public void sendAutoRecord(boolean switchValue) {
        ParseResult obj = obtainPacket();
        obj = ProtocolV2.setAutoRecord((ProtocolV2) obj, switchValue);
        enqueue(obj);
    }

    public void requestStream(int value) {
        ParseResult obj = obtainPacket();
        obj = ProtocolV2.getStream((ProtocolV2) obj, value);
        enqueue(obj);
    }

    public void requestRecordStatus() {
        ParseResult obj = obtainPacket();
        obj = ProtocolV2.getRecordStatus((ProtocolV2) obj);
        enqueue(obj);
    }

    public void requestGimbalZoomInfo() {
        ParseResult obj = obtainPacket();
        obj = ProtocolV2.getGimbalZoomInfo((ProtocolV2) obj);
        enqueue(obj);
    }

    public void requestTripodConfig() {
        ParseResult obj = obtainPacket();
        obj = ProtocolV2.getTripodConfig((ProtocolV2) obj);
        enqueue(obj);
    }

    public void requestMode() {
        ParseResult obj = obtainPacket();
        obj = ProtocolV2.getMode((ProtocolV2) obj);
        enqueue(obj);
    }

    public void sendDateTime() {
        // Uses the device's default time zone, so the values are local time.
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        // Calendar months count from 0, so March reads as 2 and is sent as 3; HOUR_OF_DAY gives 0
        // to 23.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DATE);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);

        ParseResult obj = obtainPacket();
        obj = ProtocolV2.setDateTime((ProtocolV2) obj, year, month, day, hour, minute, second);
        enqueue(obj);
    }

    private int findHeaderIndex(byte[] data) {
        int result = -1;
        if (data != null) {
            int size = data.length;
            // The bound keeps i + 3 inside the array.
            for (int i = 0; i <= size - 4; i++) {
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

    @Override
    public void enqueue(ParseResult result) {
        // Bytes are logged as queued, before the write thread calls setSequence on the packet.
        Logcat.d("TcpWrapper", "write: " + ByteUtil.toHexString(result.toBytes()));
        super.enqueue(result);
    }
}
