/*
 * Splits a frame into a command id, a declared payload length and the payload through three
 * subclass hooks, then passes the payload to dispatch only when its length matches the declared
 * one. parse is synchronized, so frames fed from several threads are handled one at a time on each
 * instance.
 */
package com.selrevio.imagetransmission.contract.parser;

import android.content.Context;

import com.selrevio.imagetransmission.log.Logcat;
import fantastic.ParseResult;

/**
 * 提取协议层结构数据
 */
public abstract class AbstractProtocolParser extends BaseParser {

    public AbstractProtocolParser(Context context) {
        super(context);
    }

    @Override
    public synchronized ParseResult parse(byte[] data) {
        // 协议内容
        // 控制指令
        int cmdId = getCmdId(data);
        int protocolLength = getProtocolDataLen(data);

        byte[] packageBytes = getProtocolData(data, protocolLength);
        // On a mismatch the frame is dropped with null, and dispatch never sees it.
        if(protocolLength != packageBytes.length) {
            Logcat.e("RCParamParser", "length from protocol not equals to data real length");
            return null;
        }

        return dispatch(cmdId, packageBytes);
    }

    protected abstract int getCmdId(byte[] d);

    protected abstract int getProtocolDataLen(byte[] d);

    protected abstract byte[] getProtocolData(byte[] d, int len);

    protected abstract ParseResult dispatch(int cmdId, byte[] packageBytes);
}
