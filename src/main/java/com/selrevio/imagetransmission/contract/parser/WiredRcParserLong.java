/*
 * Reads the long wired frame header for the inherited WiredRCParser: the command id at byte 9, the
 * payload length at bytes 5–6 and the payload from byte 14.
 */
package com.selrevio.imagetransmission.contract.parser;

import android.content.Context;
import util.ByteUtil;

public class WiredRcParserLong extends WiredRCParser {

    public WiredRcParserLong(Context context, int decodeType) {
        super(context, decodeType);
    }

    @Override
    protected int getCmdId(byte[] data) {
        return data[9] & 0xFF;
    }

    @Override
    protected int getProtocolDataLen(byte[] data) {
        int dataLength = data[5] & 0xFF;
        // The length is little-endian, so bytes 0x10 and 0x02 give 528. The mask removes sign
        // bits, so a high byte of 0x82 adds 0x8200.
        dataLength |= data[6] << 8 & 0xFF00;
        return dataLength;
    }

    @Override
    protected byte[] getProtocolData(byte[] data, int packageLength) {
        return ByteUtil.copyRange(data, 14, packageLength);
    }
}
