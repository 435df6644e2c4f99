/*
 * Reassembles a stream of byte chunks into length-prefixed frames and decodes each frame's payload
 * into typed values for an IOSDInfoListener. Callers hand raw chunks to push, which queues them;
 * one ParseWorker, submitted to the shared cached pool at construction, takes chunks in order and
 * runs feed. feed prepends any leftover bytes held in cache, and parseBuffer finds a 0xCC start
 * byte, sizes the frame from the little-endian length at bytes 1–2, checks it through
 * OsdPacketVerifier and hands good frames to dispatchPacket. dispatchPacket picks a decoder by the
 * command byte at offset 4, and every listener callback runs on the worker thread. release cancels
 * the worker and drops queued chunks, the cache and the listener.
 */
package com.selrevio.imagetransmission.contract.parser;

import android.text.TextUtils;

import and.OsdPacketVerifier;
import com.selrevio.imagetransmission.contract.protocol.osd.GlobalPosition;
import com.selrevio.imagetransmission.contract.protocol.osd.IOSDInfoListener;
import com.selrevio.imagetransmission.contract.protocol.osd.RcChannel;
import com.selrevio.imagetransmission.log.Logcat;
import util.ByteUtil;
import util.ExecutorManager;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 接收的数据可能出现数据碎片，此类缓存数据并拼接成完整的数据包后解析
 */
public class OSDParser {

    /**
     * Start byte a frame must begin with; findFrameHead scans for it when realigning, and
     * getFrameHeadByte hands it to parseBuffer.
     */
    private static final int OSD_PACKAGE_HEADER_HI_BYTE = 0xCC;

    /**
     * Unbounded hand-off between push callers and the worker thread; chunks are parsed in arrival
     * order. Set to null by release.
     */
    private BlockingQueue<byte[]> queue;
    /**
     * Handle of the worker started in the constructor, kept so release can cancel it with
     * interruption.
     */
    private Future<?> parseTask;
    /**
     * Bytes from the last parse that did not yet form a whole frame, or fewer than
     * getMinFrameLength bytes; feed prepends them to the next chunk. Null means nothing is
     * pending.
     */
    private byte[] cache = null;

    /**
     * Receiver of decoded values; while null, each decoder still parses its body but reports
     * nothing.
     */
    private IOSDInfoListener listener;

    public OSDParser() {
        queue = new LinkedBlockingQueue<>();
        // The worker starts at construction, so each parser holds a pool thread until release
        // cancels it.
        parseTask = ExecutorManager.getInstance().getCachedPool().submit(new ParseWorker());
    }

    private void feed(byte[] buff) {
        // Called only from ParseWorker; a null chunk is logged and skipped without touching the
        // cache.
        if (buff == null) {
            Logcat.d("OSDParser", "buff = null !!! ");
            return;
        }

        byte[] dataNeedParse;
        // Example: 4 cached bytes plus a 20-byte chunk give a 24-byte buffer. The cache is cleared
        // before parsing so parseBuffer can set it again if a partial frame remains.
        if (cache != null) {
            dataNeedParse = ByteUtil.concat(cache, buff);
            cache = null;
        } else {
            dataNeedParse = buff;
        }
        parseBuffer(dataNeedParse);
    }

    private void parseBuffer(byte[] data) {
        // Each branch below dispatches, caches, drops the buffer or recurses on a strictly shorter
        // array, so the recursion always ends. Buffers below getMinFrameLength go to the cache in
        // the final else branch.
        if (data.length >= getMinFrameLength()) {
            byte[] head = readHeader(data);
            int type = readType(head);
            if (type == getFrameHeadByte()) {
                // Frame size comes from the length field: payload bytes 0x10 0x00 give 16, so the
                // whole frame is 22 bytes.
                int len = frameLengthFor(readPayloadLength(head));
                // Exactly one frame: dispatch it if the checksum holds, otherwise drop the first
                // byte and restart at the next start byte.
                if (data.length == len) {
                    if (isValidFrame(data)) {
                        dispatchPacket(data);
                    } else {
                        byte[] trim = resyncFrame(data);
                        if (trim != null) {
                            parseBuffer(trim);
                        }
                    }
                } else if (data.length < len) {
                    // Incomplete frame: the whole buffer, header included, waits in cache and feed
                    // will append the next chunk to it.
                    Logcat.e("OSDParser", "data not enough, cache them....");
                    cache = data;
                    return;
                } else {
                    // More than one frame's worth: with a 22-byte frame in a 30-byte buffer, the
                    // first 22 bytes are checked and dispatched and the remaining 8 are parsed
                    // again, which may leave them in cache.
                    byte[] tmp = ByteUtil.copyRange(data, 0, len);
                    if (isValidFrame(tmp)) {
                        dispatchPacket(tmp);
                        parseBuffer(ByteUtil.copyRange(data, len, data.length - len));
                    } else {
                        // A failed checksum drops only the first byte of the whole buffer, so a
                        // start byte inside the rejected frame can still be found.
                        byte[] trim = resyncFrame(data);
                        if (trim != null) {
                            parseBuffer(trim);
                        }
                    }
                    return;
                }
            } else {
                // First byte is not 0xCC: skip ahead to the first 0xCC; with none present the
                // buffer is dropped.
                byte[] trim = trimToHeader(data);
                if (trim != null) {
                    parseBuffer(trim);
                }
            }
        } else {
            // Reached also by short leftovers from the split branch, so a few trailing bytes wait
            // here for the next chunk.
            cache = data;
        }
    }

    /**
     * 找寻包头位置
     */
    private int findFrameHead(byte[] data) {
        // Stays -1 when the input is null or holds no 0xCC.
        int index = -1;
        if (data != null) {
            for (int i = 0, len = data.length; i < len; i++) {
                // Masking turns the signed byte -52 into 204 so it can equal 0xCC.
                if ((data[i] & 0xFF) == OSD_PACKAGE_HEADER_HI_BYTE) {
                    index = i;
                    break;
                }
            }
        }
        return index;
    }

    /**
     * 处理完整的数据包
     */
    private void dispatchPacket(byte[] data) {
        // The command id sits at offset 4, after the start byte, the two length bytes and one more
        // byte that this method does not read.
        int cmdId = data[4] & 0xFF;
        Logcat.d("OSDParser", "parseOneFullPackage, cmd id: " + cmdId + ", protocol: " + ByteUtil.toHexString(data));

        // Payload length is read again from bytes 1–2; the body is that many bytes from offset 5,
        // leaving the last frame byte outside it. Example: length 16 gives body bytes 5–20 of a
        // 22-byte frame.
        int len = (((data[2] << 8) & 0xFF00) | (data[1] & 0xFF));
        byte[] body = ByteUtil.copyRange(data, 5, len);
        switch (cmdId) {
            // 心跳
            case 0x01:
                parseHeartbeat(body);
                break;
            // 电池信息
            case 0x02:
                parseBattery(body);
                break;
            // GPS(RAW) Information
            case 0x03:
                parseGpsRaw(body);
                break;
            // IMU Temperature
            case 0x04:
                parseImuTemperature(body);
                break;
            // pressure temperature
            case 0x05:
                parsePressureTemperature(body);
                break;
            // attitude
            case 0x06:
                parseAttitude(body);
                break;
            // global position
            case 0x07:
                parseGlobalPosition(body);
                break;
            // channel raw
            case 0x08:
                parseChannelRaw(body);
                break;
            // channel
            case 0x09:
                parseRcChannels(body);
                break;
            // HUD display
            case 0x0a:
                parseHud(body);
                break;
            // wind Info
            case 0x0b:
                parseWindInfo(body);
                break;
            // battery status
            case 0x0c:
                parseBatteryStatus(body);
                break;
            // home position
            case 0x0d:
                parseHomePosition(body);
                break;
            // video info
            case 0x0e:
                parseVideoInfo(body);
                break;
            // status
            case 0x0f:
                parseStatus(body);
                break;
            // misc
            case 0x10:
                parseMisc(body);
                break;
            // Unknown command ids are ignored after the log line above.
            default:
                break;
        }
    }

    /**
     * parse heartbeat from device
     */
    private void parseHeartbeat(byte[] data) {
        // Every decoder below returns at once on an empty body, which also means no callback for
        // it.
        if (ByteUtil.isEmpty(data)) {
            return;
        }

        // Only the value 1 counts as connected; any other byte reads as disconnected.
        boolean isConnected = data[0] == 1;
        // The bytes after the flag are decoded with the platform default charset and trimmed; a
        // one-byte body yields an empty string.
        String moduleVersion = new String(ByteUtil.copyRange(data, 1, data.length - 1));
        if (!TextUtils.isEmpty(moduleVersion)) {
            moduleVersion = moduleVersion.trim();
        }

        if (null != listener) {
            listener.onHeartbeat(isConnected, moduleVersion);
        }
    }

    /**
     * [电池信息]
     * bat volt L,      0
     * bat volt H,      1
     * bat current L,   2
     * bat current H,   3
     * battery_remaining,   4
     * remaining capacity L, 5
     * remaining capacity H, 6
     */
    private void parseBattery(byte[] data) {
        if (ByteUtil.isEmpty(data)) {
            return;
        }

        // Values reported when the body is too short for a field: zero volts, zero current, 100
        // percent and zero capacity.
        float batteryVolt = 0.0f;
        float batteryCurrent = 0.0f;
        int percent = 100;
        int remainingCapacity = 0;

        int dataLength = data.length;

        // Each field is read only when the body reaches its last byte. Voltage is unsigned 16-bit
        // little-endian in tenths: bytes 0x2C 0x01 give 300, reported as 30.0.
        if (dataLength > 1) {
            int h = ((data[1] << 8) & 0xFF00) | (data[0] & 0xFF);
            batteryVolt = h / 10f;
        }
        if (dataLength > 3) {
            int h = ((data[3] << 8) & 0xFF00) | (data[2] & 0xFF);
            batteryCurrent = h / 10f;
        }
        if (dataLength > 4) {
            // Percentage is the unsigned byte at offset 4, so 0–255.
            percent = data[4] & 0xFF;
        }

        if (dataLength > 6) {
            int h = ((data[6] << 8) & 0xFF00) | (data[5] & 0xFF);
            remainingCapacity = h;
        }

        if (null != listener) {
            listener.onBatteryInfo(batteryVolt, batteryCurrent, percent, remainingCapacity);
        }
    }

    /**
     * [GPS(RAW)Information]
     * gps_fix_type,   0
     * id_nofficc_gpsrawinfo_eph_low,   1
     * id_nofficc_gpsrawinfo_eph_high,  2
     * gps_satellites_use,  3
     */
    private void parseGpsRaw(byte[] data) {
        if (ByteUtil.isEmpty(data)) {
            return;
        }
        int dataLength = data.length;
        // The body is non-empty here, so the fix type byte is always present.
        int gpsFixType = data[0] & 0xFF;
        float hdop = 0.0f;
        int satellites = 0;

        if (dataLength > 2) {
            // HDOP is unsigned 16-bit in tenths: bytes 0x0F 0x00 give 15, reported as 1.5.
            int h = ((data[2] << 8) & 0xFF00) | (data[1] & 0xFF);
            hdop = h / 10f;
        }
        if (dataLength > 3) {
            satellites = data[3] & 0xFF;
        }

        if (null != listener) {
            listener.onGPSRaw(gpsFixType, hdop, satellites);
        }
    }

    /**
     * [IMU Temperature]
     * low
     * high
     */
    private void parseImuTemperature(byte[] data) {
        if (ByteUtil.isEmpty(data)) {
            return;
        }
        int dataLength = data.length;
        if (dataLength > 1) {
            // The high byte is not masked, so sign extension makes this signed 16-bit: 0xFF 0xFF
            // gives -1, reported as -0.1. A one-byte body produces no callback.
            int h = (data[1] << 8) | (data[0] & 0xFF);
            float imuTemperature = h / 10f;

            if (null != listener) {
                listener.onIMUTemperature(imuTemperature);
            }
        }
    }

    /**
     * [压力计温度]
     * low
     * high
     */
    private void parsePressureTemperature(byte[] data) {
        if (ByteUtil.isEmpty(data)) {
            return;
        }

        int dataLength = data.length;
        if (dataLength > 1) {
            // Same signed 16-bit tenths decoding as the IMU temperature, and no callback for a
            // one-byte body.
            int h = (data[1] << 8) | (data[0] & 0xFF);
            float pressureTemperature = h / 10f;

            if (null != listener) {
                listener.onPressureTemperature(pressureTemperature);
            }
        }
    }

    /**
     * [attitude]
     * roll_l, 0
     * roll_h, 1
     * pitch_l,2
     * pitch_h
     */
    private void parseAttitude(byte[] data) {
        if (ByteUtil.isEmpty(data)) {
            return;
        }

        float roll = 0.0f;
        float pitch = 0.0f;
        int dataLength = data.length;
        if (dataLength > 1) {
            // Roll and pitch are signed 16-bit tenths and stay 0 when absent: bytes 0x9C 0xFF give
            // -100, reported as -10.0.
            int h = (data[1] << 8) | (data[0] & 0xFF);
            roll = h / 10f;
        }
        if (dataLength > 3) {
            int h = (data[3] << 8) | (data[2] & 0xFF);
            pitch = h / 10f;
        }

        if (null != listener) {
            listener.onAttitude(roll, pitch);
        }
    }

    /**
     * [global position]
     * <p>
     * pos_lat_l, 0
     * pos_lat_l, 1
     * pos_lat_h, 2
     * pos_lat_h, 3
     * <p>
     * pos_lon_l, 4
     * pos_lon_l, 5
     * pos_lon_h, 6
     * pos_lon_h, 7
     * <p>
     * time_boot_ms_byte0, 8
     * time_boot_ms_byte1, 9
     * time_boot_ms_byte2, A
     * time_boot_ms_byte3, B
     * <p>
     * alt_rel_l_byte0,    C
     * alt_rel_l_byte1,    d
     * alt_rel_l_byte2,    e
     * alt_rel_l_byte3,    f
     * <p>
     * alt_msl_l_byte0,    10
     * alt_msl_l_byte1,    11
     * alt_msl_l_byte2,    12
     * alt_msl_l_byte3,    13
     * <p>
     * heading_deg_l, 14
     * heading_deg_h,
     * <p>
     * home course deg l, 16
     * home course deg h
     * <p>
     * id_nofficc_pro_home_heading_deg_l, 18
     * id_nofficc_pro_home_heading_deg_h
     * <p>
     * id_nofficc_pro_home_distance_l_byte0,
     * id_nofficc_pro_home_distance_l_byte1,
     * id_nofficc_pro_home_distance_l_byte2,
     * id_nofficc_pro_home_distance_l_byte3,
     * <p>
     * id_nofficc_pro_fly_distance_l_byte0,
     * id_nofficc_pro_fly_distance_l_byte1,
     * id_nofficc_pro_fly_distance_l_byte2,
     * id_nofficc_pro_fly_distance_l_byte3,
     */
    private void parseGlobalPosition(byte[] data) {
        if (ByteUtil.isEmpty(data)) {
            return;
        }
        int dataLength = data.length;

        // Each field is set only when the body reaches its last byte; setters for fields past the
        // end of a short body are not called.
        GlobalPosition globalPosition = new GlobalPosition();

        if (dataLength > 3) {
            int lat = 0;
            // Signed 32-bit little-endian in units of 1e-7: 225000000 reports 22.5. The top byte
            // is shifted without a mask so its sign carries into the result.
            lat = ((data[0]) & 0xFF) | ((data[1] & 0xFF) << 8) & 0xFF00 | ((data[2] & 0xFF) << 16) & 0xFF0000 | (data[3] << 24);
            globalPosition.setLat(lat / 10000000F);
        }

        if (dataLength > 7) {
            int lon = 0;
            lon = ((data[4]) & 0xFF) | ((data[5] & 0xFF) << 8) & 0xFF00 | ((data[6] & 0xFF) << 16) & 0xFF0000 | (data[7] << 24);
            globalPosition.setLon(lon / 10000000F);
        }
        if (dataLength > 11) {
            long bootTime = 0L;
            // Built in long arithmetic with every byte masked, so the value is unsigned and stays
            // positive above 0x7FFFFFFF.
            bootTime = ((data[8]) & 0xFFL) | ((data[9] & 0xFFL) << 8) & 0xFF00L | ((data[10] & 0xFFL) << 16) & 0xFF0000L | ((data[11] & 0xFFL) << 24) & 0xFF000000L;
            globalPosition.setBootTime(bootTime);
        }
        if (dataLength > 15) {
            float altRel = 0.0f;
            // Relative and MSL altitude are signed 32-bit in tenths; the int result is widened to
            // float before the division.
            altRel = ((data[12]) & 0xFF) | ((data[13] & 0xFF) << 8) & 0xFF00 | ((data[14] & 0xFF) << 16) & 0xFF0000 | (data[15] << 24);
            globalPosition.setAltRel(altRel / 10f);
        }
        if (dataLength > 19) {
            float altMSL = 0.0f;
            altMSL = ((data[16]) & 0xFF) | ((data[17] & 0xFF) << 8) & 0xFF00 | ((data[18] & 0xFF) << 16) & 0xFF0000 | (data[19] << 24);
            globalPosition.setAltMsl(altMSL / 10f);
        }
        if (dataLength > 21) {
            int heading_deg = 0;
            // Heading is unsigned 16-bit and passed through unscaled.
            heading_deg = ((data[20]) & 0xFF) | ((data[21] & 0xFF) << 8) & 0xFF00;
            globalPosition.setHdg(heading_deg);
        }
        if (dataLength > 23) {
            int home_course_deg = 0;
            // Home course is signed 16-bit: the unmasked high byte and the short cast make 0xFF
            // 0xFF read as -1.
            home_course_deg = ((data[22]) & 0xFF) | ((data[23]) << 8);
            globalPosition.setHomeCourse((short) home_course_deg);
        }
        if (dataLength > 25) {
            int home_heading_deg = 0;
            // Home heading is unsigned 16-bit, unlike the home course just above.
            home_heading_deg = ((data[24]) & 0xFF) | ((data[25] & 0xFF) << 8) & 0xFF00;
            globalPosition.setHomeHeading(home_heading_deg);
        }
        if (dataLength > 29) {
            long home_distance = 0L;
            // Home and flight distance are unsigned 32-bit longs; the flight distance needs a body
            // of at least 34 bytes.
            home_distance = ((data[26]) & 0xFFL) | ((data[27] & 0xFFL) << 8) & 0xFF00L | ((data[28] & 0xFFL) << 16) & 0xFF0000L | ((data[29] & 0xFFL) << 24) & 0xFF000000L;
            globalPosition.setHomeDistance(home_distance);
        }
        if (dataLength > 33) {
            long fly_distance = 0L;
            fly_distance = ((data[30]) & 0xFFL) | ((data[31] & 0xFFL) << 8) & 0xFF00L | ((data[32] & 0xFFL) << 16) & 0xFF0000L | ((data[33] & 0xFFL) << 24) & 0xFF000000L;
            globalPosition.setFlightDistance(fly_distance);
        }

        if (null != listener) {
            listener.onGlobalPosition(globalPosition);
        }
    }

    /**
     * [channel raw]
     * 第一个字节为原始通道值
     */
    private void parseChannelRaw(byte[] data) {
        if (ByteUtil.isEmpty(data)) {
            return;
        }

        // Passed on as the raw signed byte, so values above 0x7F arrive negative.
        byte channel = data[0];

        if (null != listener) {
            listener.onChannelRaw(channel);
        }
    }

    /**
     * [channel]
     * 每个通道两个字节（低字节在前）：
     * roll, pitch, throttle, yaw, channel 5 ~ channel 15,
     * channel 16 (固定为 0x0010),
     * rc_rssi,
     */
    private void parseRcChannels(byte[] data) {
        if (ByteUtil.isEmpty(data)) {
            return;
        }

        RcChannel rcChannel = new RcChannel();
        int dataLength = data.length;
        if (dataLength > 1) {
            // Each channel is unsigned 16-bit little-endian, two bytes apiece, from roll at bytes
            // 0–1 to channel 15 at bytes 28–29: bytes 0xDC 0x05 give 1500.
            int h = ((data[1] & 0xFF) << 8) & 0xFF00 | (data[0] & 0xFF);
            rcChannel.setControlRoll(h);
        }

        if (dataLength > 3) {
            int h = ((data[3] & 0xFF) << 8) & 0xFF00 | (data[2] & 0xFF);
            rcChannel.setControlPitch(h);
        }

        if (dataLength > 5) {
            int h = ((data[5] & 0xFF) << 8) & 0xFF00 | (data[4] & 0xFF);
            rcChannel.setControlThrottle(h);
        }

        if (dataLength > 7) {
            int h = ((data[7] & 0xFF) << 8) & 0xFF00 | (data[6] & 0xFF);
            rcChannel.setControlYaw(h);
        }

        if (dataLength > 9) {
            int h = ((data[9] & 0xFF) << 8) & 0xFF00 | (data[8] & 0xFF);
            rcChannel.setRcChannel5(h);
        }

        if (dataLength > 11) {
            int h = ((data[11] & 0xFF) << 8) & 0xFF00 | (data[10] & 0xFF);
            rcChannel.setRcChannel6(h);
        }

        if (dataLength > 13) {
            int h = ((data[13] & 0xFF) << 8) & 0xFF00 | (data[12] & 0xFF);
            rcChannel.setRcChannel7(h);
        }

        if (dataLength > 15) {
            int h = ((data[15] & 0xFF) << 8) & 0xFF00 | (data[14] & 0xFF);
            rcChannel.setRcChannel8(h);
        }

        if (dataLength > 17) {
            int h = ((data[17] & 0xFF) << 8) & 0xFF00 | (data[16] & 0xFF);
            rcChannel.setRcChannel9(h);
        }

        if (dataLength > 19) {
            int h = ((data[19] & 0xFF) << 8) & 0xFF00 | (data[18] & 0xFF);
            rcChannel.setRcChannel10(h);
        }

        if (dataLength > 21) {
            int h = ((data[21] & 0xFF) << 8) & 0xFF00 | (data[20] & 0xFF);
            rcChannel.setRcChannel11(h);
        }

        if (dataLength > 23) {
            int h = ((data[23] & 0xFF) << 8) & 0xFF00 | (data[22] & 0xFF);
            rcChannel.setRcChannel12(h);
        }

        if (dataLength > 25) {
            int h = ((data[25] & 0xFF) << 8) & 0xFF00 | (data[24] & 0xFF);
            rcChannel.setRcChannel13(h);
        }

        if (dataLength > 27) {
            int h = ((data[27] & 0xFF) << 8) & 0xFF00 | (data[26] & 0xFF);
            rcChannel.setRcChannel14(h);
        }

        if (dataLength > 29) {
            int h = ((data[29] & 0xFF) << 8) & 0xFF00 | (data[28] & 0xFF);
            rcChannel.setRcChannel15(h);
        }

        if (dataLength > 31) {
            // Bytes 30–31 are never read; channel 16 gets the constant 0x0010 whenever the body is
            // long enough to hold it.
            rcChannel.setRcChannel16(0x0010);
        }

        if (dataLength > 32) {
            // RSSI is the unsigned byte at offset 32, so a full body is 33 bytes.
            int rssi = data[32] & 0xFF;
            rcChannel.setRcRssi(rssi);
        }

        if (null != listener) {
            listener.onRcChannels(rcChannel);
        }
    }

    /**
     * [HUD display]
     * <p>
     * id_nofficc_pro_flight_mode,
     * 飞行速度
     * id_nofficc_pro_air_speed_l,
     * id_nofficc_pro_air_speed_h,
     * <p>
     * 地面速度
     * id_nofficc_pro_ground_speed_l,
     * id_nofficc_pro_ground_speed_h,
     * <p>
     * 动力×10
     * id_nofficc_pro_throttle_l,
     * id_nofficc_pro_throttle_h,
     */

    private void parseHud(byte[] data) {
        if (ByteUtil.isEmpty(data)) {
            return;
        }
        int dataLength = data.length;

        // Flight mode is the first byte read unsigned, always present in a non-empty body.
        int flyMode = data[0] & 0xFF;

        float airSpeed = 0.0f;
        float groundSpeed = 0.0f;
        float throttlePercentage = 0.0f;

        if (dataLength > 2) {
            // Speeds and throttle are signed 16-bit in tenths through the short cast: bytes 0xF6
            // 0xFF give -10, reported as -1.0.
            int air = (data[1]) & 0xFF | (data[2] << 8);
            airSpeed = (short) air / 10F;
        }

        if (dataLength > 4) {
            int ground = (data[3]) & 0xFF | (data[4] << 8);
            groundSpeed = (short) ground / 10F;
        }

        if (dataLength > 6) {
            int throttle = (data[5]) & 0xFF | (data[6] << 8);
            throttlePercentage = (short) throttle / 10F;
        }

        if (null != listener) {
            listener.onHud(flyMode, airSpeed, groundSpeed, throttlePercentage);
        }
    }

    /**
     * 风向风速
     */
    private void parseWindInfo(byte[] data) {
        if (ByteUtil.isEmpty(data)) {
            return;
        }
        short windDirection = 0;
        float windSpeed = 0.0f;
        int dataLength = data.length;
        if (dataLength > 1) {
            // Direction is signed 16-bit and unscaled; the speed below is unsigned 16-bit in
            // tenths.
            int h = (data[1] << 8) | (data[0] & 0xFF);
            windDirection = (short) h;
        }
        if (dataLength > 3) {
            int h = (data[3] << 8) & 0xFF00 | (data[2] & 0xFF);
            windSpeed = h / 10f;
        }

        if (null != listener) {
            listener.onWindInfo(windDirection, windSpeed);
        }
    }

    /**
     * 电池
     *
     * <p>
     * sn_id_l_byte0,
     * sn_id_l_byte1,
     * sn_id_l_byte2,
     * sn_id_l_byte3,
     *
     * battery_percentage
     */
    private void parseBatteryStatus(byte[] data) {
        if (ByteUtil.isEmpty(data)) {
            return;
        }
        long sn = 0L;
        int remainingCapacity = 0;

        int dataLength = data.length;

        if (dataLength > 3) {
            // The serial number is unsigned 32-bit little-endian built in long arithmetic; it
            // stays 0 for bodies under 4 bytes.
            sn = ((data[0]) & 0xFFL) | ((data[1] & 0xFFL) << 8) | ((data[2] & 0xFFL) << 16) | ((data[3] & 0xFFL) << 24);
        }
        if (dataLength > 4) {
            // The unsigned byte at offset 4 is reported as the second callback value, and 0 when
            // absent.
            remainingCapacity = data[4] & 0xFF;
        }

        if (null != listener) {
            listener.onBatteryStatus(sn, remainingCapacity);
        }
    }

    /**
     * 返回点信息
     * <p>
     * home_lat_l_byte0,    0
     * home_lat_l_byte1,    1
     * home_lat_l_byte2,    2
     * home_lat_l_byte3,    3
     * <p>
     * home_lon_l_byte0,     4
     * home_lon_l_byte1,     5
     * home_lon_l_byte2,     6
     * home_lon_l_byte3,     7
     * <p>
     * home_alt_l,   8
     * home_alt_h,   9
     */
    private void parseHomePosition(byte[] data) {
        if (ByteUtil.isEmpty(data)) {
            return;
        }
        int dataLength = data.length;

        float homeLat = 0.0f;
        float homeLon = 0.0f;
        int homeAlt = 0;

        if (dataLength > 3) {
            // Signed 32-bit in units of 1e-7, the same layout as the latitude in
            // parseGlobalPosition.
            int lat = (data[0]) & 0xFF | (data[1] << 8) & 0xFF00 | (data[2] << 16) & 0xFF0000 | (data[3] << 24);
            homeLat = lat / 10000000F;
        }
        if (dataLength > 7) {
            int lon = (data[4]) & 0xFF | (data[5] << 8) & 0xFF00 | (data[6] << 16) & 0xFF0000 | (data[7] << 24);
            homeLon = lon / 10000000F;
        }
        if (dataLength > 9) {
            // Home altitude is unsigned 16-bit and unscaled.
            int alt = (data[8]) & 0xFF | (data[9] << 8) & 0xFF00;
            homeAlt = alt;
        }

        if (null != listener) {
            listener.onHomePosition(homeLat, homeLon, homeAlt);
        }
    }

    /**
     * 录制状态
     */
    private void parseVideoInfo(byte[] data) {
        if (ByteUtil.isEmpty(data)) {
            return;
        }
        int dataLength = data.length;
        long recordTime = 0;
        int recordState = 0;
        if (dataLength > 3) {
            // Record time is a 32-bit little-endian int; integer division by 1000 drops the
            // remainder, so 65500 reports 65.
            int time = ((data[3] & 0xFF) << 24) | ((data[2] & 0xFF) << 16 & 0xFF0000) | ((data[1] & 0xFF) << 8 & 0xFF00) | (data[0] & 0xFF);
            recordTime = time / 1000;
        }
        if (dataLength > 4) {
            // Record state is the unsigned byte at offset 4, left at 0 for shorter bodies.
            recordState = data[4] & 0xFF;
        }

        if (null != listener) {
            listener.onVideoInfo(recordTime, recordState);
        }
    }

    /**
     * 状态
     */
    private void parseStatus(byte[] data) {
        if (ByteUtil.isEmpty(data)) {
            return;
        }
        int dataLength = data.length;

        // Byte 0 is passed as a signed byte; the rest is decoded as UTF-8 and trimmed, giving an
        // empty string for a one-byte body.
        byte gimbalMode = data[0];
        String version = new String(ByteUtil.copyRange(data, 1, dataLength - 1), StandardCharsets.UTF_8);

        if (!TextUtils.isEmpty(version)) {
            version = version.trim();
        }

        if (null != listener) {
            listener.onStatus(gimbalMode, version);
        }
    }

    /**
     * misc
     * distance_from_plane_to_takeoff
     * angle_joy_stick_and_plane_vector
     */
    private void parseMisc(byte[] data) {
        if (ByteUtil.isEmpty(data)) {
            return;
        }
        int dataLength = data.length;
        float distanceFromTakeOff = 0.0f;
        int angleJoyStick = 0;
        if (dataLength > 1) {
            // Both fields are unsigned 16-bit little-endian; the distance is in tenths (0xE8 0x03
            // gives 1000, reported as 100.0) and the angle is unscaled.
            int h = ((data[1] & 0xFF) << 8) | (data[0] & 0xFF);
            distanceFromTakeOff = h / 10f;
        }
        if (dataLength > 3) {
            int h = ((data[3] & 0xFF) << 8) | (data[2] & 0xFF);
            angleJoyStick = h;
        }

        if (null != listener) {
            listener.onMisc(distanceFromTakeOff, angleJoyStick);
        }
    }

    //================== the end is parse logic =========================

    public void push(byte[] data) {
        // Null chunks are ignored. The queue is unbounded, so put does not wait for the worker; if
        // the calling thread is interrupted the chunk is dropped after the stack trace.
        if (data == null) return;
        try {
            queue.put(data);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    protected byte[] readHeader(byte[] feed) {
        // Start byte plus the two length bytes. This and the other protected methods below hold
        // the framing rules that parseBuffer consults and can be overridden.
        return ByteUtil.copyRange(feed, 0, 3);
    }

    protected int readType(byte[] head) {
        // Read unsigned so it can be compared with 0xCC.
        return head[0] & 0xFF;
    }

    protected int getFrameHeadByte() {
        return OSD_PACKAGE_HEADER_HI_BYTE;
    }

    /**
     * read payload len field in header
     */
    protected int readPayloadLength(byte[] head) {
        // Low byte first: head bytes 0x10 0x01 give 0x0110, which is 272.
        return (head[1] & 0xFF) | ((head[2] << 8) & 0xFF00);
    }

    /**
     * frame len = payload len + 6
     */
    protected int frameLengthFor(int payloadLength) {
        // Three header bytes plus three more bytes outside the payload: a payload of 272 gives a
        // 278-byte frame.
        return 3 + (2 + 1) + payloadLength;
    }

    protected boolean isValidFrame(byte[] data) {
        // Only a verifier result of exactly 1 counts as valid; the whole frame array is passed.
        return OsdPacketVerifier.verifyChecksum(data) == 1;
    }


    protected int getMinFrameLength() {
        // One more than the frame size for an empty payload; parseBuffer caches anything shorter.
        return 7;
    }

    /**
     * 1. 首字节偏移1位
     * 2. 找到新的包头位置
     * 3. 重新取出新的包头到尾部的 byte
     */
    protected byte[] resyncFrame(byte[] feed) {
        if (feed == null || feed.length == 0) return null;
        // Example: CC 05 CC 03 … drops the first CC, finds the next CC at index 1 of the shortened
        // copy and returns from there. With no further 0xCC the result is null and parseBuffer
        // drops the bytes.
        byte[] tmp = ByteUtil.copyRange(feed, 1, feed.length - 1);
        int index = findFrameHead(tmp);
        Logcat.e("OSDParser", "invalid protocol from full data, throw head and find index: " + index);
        if (index != -1) {
            return ByteUtil.copyRange(tmp, index, tmp.length - index);
        } else {
            return null;
        }
    }

    /**
     * drop the data before the frame head
     */
    protected byte[] trimToHeader(byte[] feed) {
        // Example: 01 02 CC … returns the array starting at CC; null when no 0xCC exists, which
        // makes parseBuffer drop the buffer.
        int index = findFrameHead(feed);
        if (index != -1) {
            return ByteUtil.copyRange(feed, index, feed.length - index);
        } else {
            return null;
        }
    }

    public void setListener(IOSDInfoListener listener) {
        // Replaces any earlier listener; callbacks arrive on the worker thread, and null silences
        // them all.
        this.listener = listener;
    }

    public void release() {
        // Cancelling with interruption wakes the worker out of queue.take so its loop ends; queued
        // chunks and any partial frame in the cache are discarded, and nothing in this class
        // starts a new worker.
        if (parseTask != null) parseTask.cancel(true);
        if (queue != null) queue.clear();
        queue = null;
        cache = null;
        listener = null;
    }

    /**
     * The single consumer: chunks are fed strictly in queue order, which the cache-based
     * reassembly relies on.
     */
    private class ParseWorker implements Runnable {

        @Override
        public void run() {
            try {
                while (true) {
                    byte[] data = queue.take();
                    feed(data);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
