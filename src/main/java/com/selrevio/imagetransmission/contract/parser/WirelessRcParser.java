/*
 * Decodes wireless remote-controller frames and routes each payload by command id. The inherited
 * parse reads the command id from byte 9, a little-endian length from bytes 5–6 and the payload
 * from offset 14, then calls dispatch. dispatch fills decode-config, 2.4G, 5.8G, OSD and
 * device-version objects for the listeners given through the setters, or triggers a one-time
 * reset. Only the decode-config command returns a non-null ParseResult: a control command built
 * from a packet taken from mWrapper, so setWrapper must come before such frames. release clears
 * the listeners and the reset flag.
 */
package com.selrevio.imagetransmission.contract.parser;

import android.content.Context;

import com.selrevio.imagetransmission.contract.protocol.DeviceInfo;
import com.selrevio.imagetransmission.contract.protocol.IRCProtocolListener;
import com.selrevio.imagetransmission.contract.protocol.Param24G;
import com.selrevio.imagetransmission.contract.protocol.Param58G;
import com.selrevio.imagetransmission.contract.protocol.osd.IOSDInfoListener;
import com.selrevio.imagetransmission.decoder.DecodeConfig;
import com.selrevio.imagetransmission.log.Logcat;
import fantastic.ControlPacket;
import fantastic.ParseResult;
import fantastic.Resettable;
import util.ByteUtil;

/**
 * 无线遥控器协议解析：0x2B 为解码配置，0x8A 为 OSD 信息
 */
public class WirelessRcParser extends AbstractProtocolParser {
    /**
     * Kept across frames and updated in place. Fields are written only for bytes that are present,
     * so a shorter frame leaves earlier values, and the listener receives the same instance each
     * time.
     */
    private DecodeConfig mDecodeConfig;
    private OSDParser mOSDParser;

    private IRCProtocolListener mProtocolListener;
    private IOSDInfoListener mOsdInfoListener;
    private Resettable mResettable;

    /**
     * Set by the first reset command after construction or release, whether or not a Resettable
     * was there to act on it.
     */
    private boolean mResetReceived = false;

    public WirelessRcParser(Context context) {
        super(context);
    }

    @Override
    protected byte[] getProtocolData(byte[] data, int packageLength) {
        return ByteUtil.copyRange(data, 14, packageLength);
    }

    @Override
    protected int getProtocolDataLen(byte[] data) {
        int dataLength = data[5] & 0xFF;
        dataLength |= data[6] << 8 & 0xFF00;
        return dataLength;
    }

    @Override
    protected int getCmdId(byte[] data) {
        return data[9] & 0xff;
    }

    @Override
    protected ParseResult dispatch(int cmdId, byte[] protocolData) {
        // Command ids are decimal, so 43 is 0x2B and 138 is 0x8A. Every branch except 43 returns
        // null, including unknown ids.
        switch (cmdId) {
            // 解码配置
            case 43:
                return parseDecodeConfig(protocolData);
            // 2.4G 参数
            case 130:
                parse24GParam(protocolData);
                break;
            // 5.8G 参数
            case 131:
                parse58GParam(protocolData);
                break;
            // OSD 信息
            case 138:
                // Created on the first OSD frame, picking up any listener stored by setOsdListener
                // before then; later frames reuse it.
                if(mOSDParser == null){
                    mOSDParser = new OSDParser();
                    if(mOsdInfoListener != null){
                        mOSDParser.setListener(mOsdInfoListener);
                    }
                }
                mOSDParser.push(protocolData);
                break;
            case 47:
                handleReset(protocolData);
                break;
            case 72:
                handleDeviceInfo(protocolData);
                break;
            default:
                // do nothing
                break;
        }
        return null;
    }

    /**
     * Returns null only for a null payload. Otherwise, even with fewer than 2 bytes, the listener
     * is notified and a control command is returned.
     */
    private ParseResult parseDecodeConfig(byte[] protocolData) {
        if (protocolData == null)
            return null;

        if (mDecodeConfig == null)
            mDecodeConfig = new DecodeConfig();

        int len = protocolData.length;
        if (len >= 2) {
            // Each of the four rates is a little-endian unsigned 16-bit value in hundredths: bytes
            // 0x2C and 0x01 give 300, passed on as 3.0.
            int data1 = protocolData[0] & 0x00FF;
            data1 |= protocolData[1] << 8 & 0xFF00;
            mDecodeConfig.setDecodeRate1(data1 / 100f);
        }
        if (len >= 4) {
            int data2 = protocolData[2] & 0x00FF;
            data2 |= protocolData[3] << 8 & 0xFF00;
            mDecodeConfig.setDecodeRate2(data2 / 100f);
        }
        if (len >= 6) {
            int data3 = protocolData[4] & 0x00FF;
            data3 |= protocolData[5] << 8 & 0xFF00;
            mDecodeConfig.setDecodeRate3(data3 / 100f);
        }
        if (len >= 8) {
            int data4 = protocolData[6] & 0x00FF;
            data4 |= protocolData[7] << 8 & 0xFF00;
            mDecodeConfig.setDecodeRate4(data4 / 100f);
        }
        if (len >= 9) {
            // Bytes 8 to 12 hold five single unsigned cache values, each set only if the payload
            // reaches it. A 10-byte payload sets the four rates and the first two caches.
            mDecodeConfig.setCacheL1(protocolData[8] & 0xFF);
        }
        if (len >= 10) {
            mDecodeConfig.setCacheL2(protocolData[9] & 0xFF);
        }
        if (len >= 11) {
            mDecodeConfig.setCacheL3(protocolData[10] & 0xFF);
        }
        if (len >= 12) {
            mDecodeConfig.setCacheL4(protocolData[11] & 0xFF);
        }
        if (len >= 13) {
            mDecodeConfig.setCacheL5(protocolData[12] & 0xFF);
        }
        Logcat.d("WirelessRCParser", "parseDecodeConfig, mDecodeConfig: " + mDecodeConfig);

        if (mProtocolListener != null) {
            mProtocolListener.onDecodeConfig(mDecodeConfig);
        }

        // mWrapper must have been set through setWrapper, and its packet must be a ControlPacket,
        // or this line throws.
        return ControlPacket.buildControlCommand((ControlPacket) mWrapper.obtainPacket());
    }

    /**
     * 仅在首次收到时触发复位
     */
    private void handleReset(byte[] protocolData) {
        // Only the first reset command acts. If no Resettable is set when it arrives, the flag is
        // still raised, and later reset commands do nothing until release. The payload is not
        // read.
        if (!mResetReceived && mResettable != null) {
            mResettable.reset();
        }
        mResetReceived = true;
    }

    private void handleDeviceInfo(byte[] data) {
        // An empty payload produces no DeviceInfo and no callback.
        if (ByteUtil.isEmpty(data)) return;

        int valid = data.length;
        DeviceInfo deviceInfo = new DeviceInfo();
        // The payload holds four 4-byte groups. Each group stores a version in its first three
        // bytes, least significant first, and its fourth byte is not read. For example, bytes 3,
        // 2, 1 give 1.2.3. A group is decoded only when all four of its bytes are present.
        if (valid >= 4) {
            String fcVer = (data[2] & 0xFF) + "." +
                    (data[1] & 0xFF) + "." +
                    (data[0] & 0xFF);
            deviceInfo.setRcuVer(fcVer);
        }
        if (valid >= 8){
            String gimbalVer = (data[6] & 0xFF) + "." +
                    (data[5] & 0xFF) + "." +
                    (data[4] & 0xFF);
            deviceInfo.setSkyEndVer(gimbalVer);
        }
        if (valid >= 12) {
            String zoomVer = (data[10] & 0xFF) + "." +
                    (data[9] & 0xFF) + "." +
                    (data[8] & 0xFF);
            deviceInfo.setRcuImageTransVer(zoomVer);
        }
        if (valid >= 16) {
            String otherVer = (data[14] & 0xFF) + "." +
                    (data[13] & 0xFF) + "." +
                    (data[12] & 0xFF);
            deviceInfo.setSkyEndImageTransVer(otherVer);
        }

        if (mProtocolListener != null) {
            mProtocolListener.onDeviceInfo(deviceInfo);
        } else {
            Logcat.w("WirelessRCParser", "mProtocolListener == null!!!");
        }
    }

    private void parse24GParam(byte[] protocolData) {
        // Payloads under 4 bytes are ignored; each later field needs all 4 of its bytes.
        if (protocolData == null || protocolData.length < 4) {
            return;
        }
        Param24G param24G = new Param24G();

        int len = protocolData.length;

        // Each field is a little-endian 32-bit int whose top byte lands in the sign bit. Bytes
        // 0x40, 0x42, 0x0F, 0x00 give 1000000; four 0xFF bytes give -1.
        int data1 = protocolData[0] & 0x00FF;
        data1 |= protocolData[1] << 8 & 0xFF00;
        data1 |= protocolData[2] << 16 & 0xFF0000;
        data1 |= protocolData[3] << 24 & 0xFF000000;
        param24G.setFrequency(data1);
        if (len >= 8) {
            int data2 = protocolData[4] & 0x00FF;
            data2 |= protocolData[5] << 8 & 0xFF00;
            data2 |= protocolData[6] << 16 & 0xFF0000;
            data2 |= protocolData[7] << 24 & 0xFF000000;
            param24G.setLossRate(data2);
        }
        if (len >= 12) {
            int data3 = protocolData[8] & 0x00FF;
            data3 |= protocolData[9] << 8 & 0xFF00;
            data3 |= protocolData[10] << 16 & 0xFF0000;
            data3 |= protocolData[11] << 24 & 0xFF000000;
            param24G.setValidPkg(data3);
        }
        if (len >= 16) {
            int data4 = protocolData[12] & 0x00FF;
            data4 |= protocolData[13] << 8 & 0xFF00;
            data4 |= protocolData[14] << 16 & 0xFF0000;
            data4 |= protocolData[15] << 24 & 0xFF000000;
            param24G.setValidPkgRate(data4);
        }
        if (len >= 20) {
            int data5 = protocolData[16] & 0x00FF;
            data5 |= protocolData[17] << 8 & 0xFF00;
            data5 |= protocolData[18] << 16 & 0xFF0000;
            data5 |= protocolData[19] << 24 & 0xFF000000;
            param24G.setUpload(data5);
        }
        if (len >= 24) {
            int data6 = protocolData[20] & 0x00FF;
            data6 |= protocolData[21] << 8 & 0xFF00;
            data6 |= protocolData[22] << 16 & 0xFF0000;
            data6 |= protocolData[23] << 24 & 0xFF000000;
            param24G.setDownload(data6);
        }
        if (len >= 28) {
            int data7 = protocolData[24] & 0x00FF;
            data7 |= protocolData[25] << 8 & 0xFF00;
            data7 |= protocolData[26] << 16 & 0xFF0000;
            data7 |= protocolData[27] << 24 & 0xFF000000;
            param24G.setVideoDownload(data7);
        }
        // With no listener the result is dropped without a log, unlike the 5.8G path.
        if (mProtocolListener != null) {
            mProtocolListener.onParam24G(param24G);
        }
    }

    private void parse58GParam(byte[] protocolData) {
        // Same layout as the 2.4G parser, with up to nine little-endian 32-bit fields over 36
        // bytes; under 4 bytes nothing is reported.
        if (protocolData == null || protocolData.length < 4) {
            return;
        }
        Param58G param58G = new Param58G();

        int len = protocolData.length;

        int data1 = protocolData[0] & 0x00FF;
        data1 |= protocolData[1] << 8 & 0xFF00;
        data1 |= protocolData[2] << 16 & 0xFF0000;
        data1 |= protocolData[3] << 24 & 0xFF000000;
        param58G.setSignal(data1);
        if (len >= 8) {
            int data2 = protocolData[4] & 0x00FF;
            data2 |= protocolData[5] << 8 & 0xFF00;
            data2 |= protocolData[6] << 16 & 0xFF0000;
            data2 |= protocolData[7] << 24 & 0xFF000000;
            param58G.setDelayTime(data2);
        }
        if (len >= 12) {
            int data3 = protocolData[8] & 0x00FF;
            data3 |= protocolData[9] << 8 & 0xFF00;
            data3 |= protocolData[10] << 16 & 0xFF0000;
            data3 |= protocolData[11] << 24 & 0xFF000000;
            param58G.setUpstreamAmount(data3);
        }
        if (len >= 16) {
            int data4 = protocolData[12] & 0x00FF;
            data4 |= protocolData[13] << 8 & 0xFF00;
            data4 |= protocolData[14] << 16 & 0xFF0000;
            data4 |= protocolData[15] << 24 & 0xFF000000;
            param58G.setDownStreamAmount(data4);
        }
        if (len >= 20) {
            int data5 = protocolData[16] & 0x00FF;
            data5 |= protocolData[17] << 8 & 0xFF00;
            data5 |= protocolData[18] << 16 & 0xFF0000;
            data5 |= protocolData[19] << 24 & 0xFF000000;
            param58G.setUpstreamBandWidth(data5);
        }
        if (len >= 24) {
            int data6 = protocolData[20] & 0x00FF;
            data6 |= protocolData[21] << 8 & 0xFF00;
            data6 |= protocolData[22] << 16 & 0xFF0000;
            data6 |= protocolData[23] << 24 & 0xFF000000;
            param58G.setDownstreamBandWidth(data6);
        }
        if (len >= 28) {
            int data7 = protocolData[24] & 0x00FF;
            data7 |= protocolData[25] << 8 & 0xFF00;
            data7 |= protocolData[26] << 16 & 0xFF0000;
            data7 |= protocolData[27] << 24 & 0xFF000000;
            param58G.setSignalStrength(data7);
        }
        if (len >= 32) {
            int data8 = protocolData[28] & 0x00FF;
            data8 |= protocolData[29] << 8 & 0xFF00;
            data8 |= protocolData[30] << 16 & 0xFF0000;
            data8 |= protocolData[31] << 24 & 0xFF000000;
            param58G.setFrequency(data8);
        }
        if (len >= 36) {
            int data9 = protocolData[32] & 0x00FF;
            data9 |= protocolData[33] << 8 & 0xFF00;
            data9 |= protocolData[34] << 16 & 0xFF0000;
            data9 |= protocolData[35] << 24 & 0xFF000000;
            param58G.setChannel(data9);
        }

        if (mProtocolListener != null) {
            mProtocolListener.onParam58G(param58G);
        } else {
            Logcat.w("WirelessRCParser", "mProtocolListener == null!!!");
        }
    }

    @Override
    public void release() {
        super.release();
        // Clearing the flag lets the next reset command reach a newly set Resettable.
        mResetReceived = false;
        mProtocolListener = null;
        mResettable = null;
        if(mOSDParser != null)
            mOSDParser.release();
        mOsdInfoListener = null;
    }

    /**
     * This listener receives the decode config, the 2.4G and 5.8G parameters and the device info.
     */
    public void setCyraRiaListener(IRCProtocolListener protocolListener) {
        mProtocolListener = protocolListener;
    }

    public void setResettable(Resettable resettable) {
        mResettable = resettable;
    }

    /**
     * Before the first OSD frame, the listener is stored for the parser created later. After that
     * it goes straight to the parser, and the stored field is left unchanged.
     */
    public void setOsdListener(IOSDInfoListener osdInfoListener) {
        if(mOSDParser == null) {
            mOsdInfoListener = osdInfoListener;
        } else {
            mOSDParser.setListener(osdInfoListener);
        }
    }
}
