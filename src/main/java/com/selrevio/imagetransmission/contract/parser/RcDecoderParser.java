/*
 * Wraps a video decoder for parsers of the transmitted image stream. It picks a hardware,
 * rectifying hardware or software decoder from settings and can swap it while running. The decoder
 * is built in the constructor or later through initDecoder, which also attaches any surface cached
 * by onSurfaceCreate and reports the media format to a registered config listener.
 * onDecodeTypeChanged and onDecodeFailed replace the decoder, carry over its current surface, and
 * then hand the new decoder to subclasses through onDecoderUpdated. Subclasses supply parse;
 * release drops both the decoder and the cached surface.
 */
package com.selrevio.imagetransmission.contract.parser;

import android.content.Context;
import android.view.Surface;

import com.selrevio.imagetransmission.config.SettingsConfig;
import com.selrevio.imagetransmission.contract.protocol.camera.CameraInfo;
import com.selrevio.imagetransmission.decoder.DecodeFormat;
import com.selrevio.imagetransmission.decoder.HardDecoder;
import com.selrevio.imagetransmission.decoder.IDecodeConfigListener;
import com.selrevio.imagetransmission.decoder.IDecodeListener;
import com.selrevio.imagetransmission.decoder.RectifyHDecoder;
import com.selrevio.imagetransmission.decoder.SoftDecoder;
import com.selrevio.imagetransmission.decoder.VideoDecoder;
import com.selrevio.imagetransmission.log.Logcat;

import fantastic.ParseResult;

public abstract class RcDecoderParser extends BaseParser implements IDecodeListener {

    private static final String TAG = "RCDecoderParser";

    /**
     * Current decoder. It is null when the parser is built without one or after release, and it is
     * replaced wholesale on a type change or a hardware failure.
     */
    protected VideoDecoder mDecoder;

    /**
     * Filled only while no decoder exists, so that the next initDecoder can attach it to the new
     * decoder.
     */
    private Surface mSurface;

    /**
     * Kept so that a rebuilt or fallback decoder uses the same codec as the one it replaces.
     */
    private int mEncodeMime = VideoDecoder.ENCODE_MIME_H264;

    /**
     * Created once and reused across decoder rebuilds; only its mime is updated each time.
     */
    private DecodeFormat mDecodeFormat;

    private IDecodeConfigListener mConfigListener;

    public RcDecoderParser(Context context) {
        this(context, true);
    }

    public RcDecoderParser(Context context, boolean withDecoder) {
        super(context);
        // Passing false leaves mDecoder null until a subclass calls initDecoder. mConfigListener
        // is always null during construction, so no format is reported from here.
        if(withDecoder) {
            initDecoder(SettingsConfig.getDecodeType(context), VideoDecoder.ENCODE_MIME_H264);
        }
    }

    static {
        // Runs once when the class is initialised, before any constructor.
        System.loadLibrary("softdecoder");
    }

    protected void initDecoder(int decodeType, int encodeMime) {
        // The device type defaults to 0, so this overload never picks RectifyHDecoder.
        initDecoder(decodeType, encodeMime, 0);
    }

    protected void initDecoder(int decodeType, int encodeMime, int type) {
        mEncodeMime = encodeMime;
        // decode type 0: hardware decoder
        if(decodeType == DECODE_TYPE_HARD) {
            // device type 116 may use the rectifying decoder, once its parameters are loaded
            CameraInfo.CameraUnDistortParameters unDistortParameters = SettingsConfig.getInstance().getCameraUnDistortParameters();
            // All three conditions must hold. For example, type 116 with rectify turned off, or
            // with no undistort parameters loaded, gets a plain HardDecoder.
            if (type == 116 && SettingsConfig.isRectify(mContext) && unDistortParameters != null) {
                mDecoder = new RectifyHDecoder(mContext, mEncodeMime, unDistortParameters.getA2Mini().getCameraMatrix(),
                        unDistortParameters.getA2Mini().getDistortCoefficients());
            } else {
                mDecoder = new HardDecoder(mContext, mEncodeMime);
            }
        } else {
            mDecoder = new SoftDecoder(mContext, mEncodeMime);
        }
        Logcat.d(TAG, "initDecoder, type: " + type + " decoder: " + mDecoder, new Throwable("init decoder"));
        mDecoder.setDecodeListener(this);
        if(null != mSurface) {
            mDecoder.setSurface(mSurface);
        }
        if (mDecodeFormat == null) {
            mDecodeFormat = new DecodeFormat();
        }
        mDecodeFormat.setMediaMime(mEncodeMime);
        // The listener receives a one-element array that holds the shared format object itself.
        IDecodeConfigListener listener = mConfigListener;
        if (listener != null) {
            listener.onDecodeFormat(new DecodeFormat[]{mDecodeFormat});
        }
    }

    @Override
    public abstract ParseResult parse(byte[] bytes);

    public void setDecodeConfigListener(IDecodeConfigListener listener) {
        mConfigListener = listener;
    }

    /**
     * Reads mDecoder without a null check, so a decoder must already exist.
     */
    public void onDecodeTypeChanged(int type) {
        if(type == mDecoder.getDecodeType()) {
            Logcat.w(TAG, "current decode type equals to be set, ignore!");
            return;
        }
        // try use custom decode type
        Surface surface = mDecoder.getSurface();
        mDecoder.onStart();
        mDecoder.closeOutput();
        initDecoder(type, mEncodeMime);

        // Needed after initDecoder because that call only attaches the cached mSurface, which may
        // be absent or differ from the old decoder's surface.
        mDecoder.setSurface(surface);
        onDecoderUpdated(mDecoder);
    }

    @Override
    public void onDecodeFailed(int type, int error) {
        // Only error 1 from a hardware decoder triggers the fallback. Unlike onDecodeTypeChanged,
        // this path calls neither onStart nor closeOutput, and it does not report the format to
        // the config listener.
        if (type == DECODE_TYPE_HARD && error == 1) {
            // use soft decoder for hardware decoding failed !
            Surface surface = mDecoder.getSurface();
            mDecoder = new SoftDecoder(mContext, mEncodeMime);
            mDecoder.setDecodeListener(this);
            mDecoder.setSurface(surface);
            onDecoderUpdated(mDecoder);
        }
    }

    /**
     * Called after every decoder swap so that subclasses can re-point anything that still holds
     * the old decoder.
     */
    protected abstract void onDecoderUpdated(VideoDecoder decoder);

    public void onSurfaceCreate(Surface surface) {
        Logcat.d(TAG, "onSurfaceCreate, surface: " + surface);
        if(null != mDecoder) {
            mDecoder.setSurface(surface);
        } else {
            // cache the surface
            mSurface = surface;
            Logcat.d(TAG, "onSurfaceCreate, mDecoder is null, cache the surface!!!");
        }
    }

    public Surface getSurface() {
        if(null != mDecoder) {
            return mDecoder.getSurface();
        }
        return null;
    }

    /**
     * Reports true when there is no decoder, either before initDecoder or after release.
     */
    public boolean isSurfaceAvailable() {
        if(null != mDecoder) {
            return mDecoder.isReady();
        }
        return true;
    }

    public void onSurfaceDestroy(Surface surface) {
        Logcat.d(TAG, "onSurfaceDestroy, surface: " + surface);
        if(null != mDecoder) {
            // When no decoder exists, any surface cached in mSurface is left in place.
            mDecoder.clearSurface(surface);
        } else {
            Logcat.w(TAG, "onSurfaceDestroy, mDecoder is null");
        }
    }

    @Override
    public void release() {
        if(null != mDecoder) {
            // Afterwards getSurface returns null, and a later initDecoder starts with no cached
            // surface.
            mDecoder.closeOutput();
            mDecoder = null;
        }
        mSurface = null;
    }
}
