/*
 * Decodes through native code from the softdecoder library. The constructor creates a native
 * instance and keeps its handle, surface changes and frames are passed to it, and closeOutput
 * frees it. A handle of 0 means no native instance exists, and every native call is skipped then.
 */
package com.selrevio.imagetransmission.decoder;

import android.content.Context;
import android.view.Surface;

/**
 * Decode type 1: frames go to the native decoder of the softdecoder library, which draws on the
 * surface it was given.
 */
public class SoftDecoder extends VideoDecoder {
    static {
        // Runs once when the class loads; if the library is missing, the class can't be used.
        System.loadLibrary("softdecoder");
    }

    private long handle;

    public SoftDecoder(Context context, int encodeMime) {
        super(context, encodeMime);
        mDecodeType = IDecodeListener.DECODE_TYPE_SOFT;
        handle = nativeInit(encodeMime);
    }

    @Override
    public void setSurface(Surface surface) {
        super.setSurface(surface);
        if (handle != 0) nativeSetSurface(handle, surface);
    }

    @Override
    public void clearSurface(Surface surface) {
        super.clearSurface(surface);
        if (handle != 0) nativeSetSurface(handle, null);
    }

    /**
     * The wrappers hand every frame here, as they do to HardDecoder.
     */
    @Override
    public void onFrame(byte[] data) {
        super.onFrame(data);
        decode(data);
    }

    @Override
    public boolean decode(byte[] data) {
        // True only when the native side returns 1; a null frame or a freed handle gives false.
        return data != null && handle != 0 && nativeDecode(handle, data, data.length) == 1;
    }

    @Override
    public void closeOutput() {
        super.closeOutput();
        if (handle != 0) {
            nativeRelease(handle);
            // Zeroed so a second closeOutput or a later decode never reaches the freed instance.
            handle = 0;
        }
    }

    private native long nativeInit(int mime);

    private native int nativeDecode(long handle, byte[] data, int length);

    private native void nativeSetSurface(long handle, Surface surface);

    private native void nativeRelease(long handle);
}
