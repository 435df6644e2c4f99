/*
 * Reads the short wired frame header: the command id at byte 7, the payload length at bytes 3–4
 * and the payload from byte 8.
 */
package com.selrevio.imagetransmission.contract.parser;

import android.content.Context;
import util.ByteUtil;

public class WiredRcParserShort extends WiredRCParser {

    public WiredRcParserShort(Context context, int decodeType) {
        super(context, decodeType);
    }

    @Override
    protected int getCmdId(byte[] data) {
        return data[7] & 0xFF;
    }

    @Override
    protected int getProtocolDataLen(byte[] data) {
        int dataLength = data[3] & 0xFF;
        // The length is little-endian, so bytes 0x10 and 0x02 give 528. The mask removes
        // sign-extension bits from the shifted byte.
        dataLength |= data[4] << 8 & 0xFF00;
        return dataLength;
    }

    @Override
    protected byte[] getProtocolData(byte[] data, int packageLength) {
        return ByteUtil.copyRange(data, 8, packageLength);
    }
}
