/*
 * Base for every parser. It holds the Android context and an optional wrapper set after
 * construction, and requires parse on raw bytes. It supplies an empty release and zero loss,
 * sequence and frame-size figures, which subclasses may override.
 */
package com.selrevio.imagetransmission.contract.parser;

import android.content.Context;

import fantastic.ParseResult;
import rtsp2.BaseWrapper;

public abstract class BaseParser {
    // region 公共变量
    private static final String TAG = "BaseParser";
    protected Context mContext;
    protected BaseWrapper mWrapper;
    // endregion

    public BaseParser(Context context) {
        mContext = context;
    }

    public abstract ParseResult parse(byte[] data);

    public void release() {

    }

    public void setWrapper(BaseWrapper wrapper){
        this.mWrapper = wrapper;
    }

    public long getLossCount(){
        return 0;
    }

    public int getSeq(){
        return 0;
    }

    public int getFrameSize(){
        return 0;
    }

}
