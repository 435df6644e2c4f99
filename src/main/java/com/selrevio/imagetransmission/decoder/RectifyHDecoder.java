/*
 * Decodes H.264 or H.265 into byte buffers instead of a surface, then lets native code undistort
 * each YUV420 frame using the mapX and mapY arrays. The native side takes the surface: setSurface
 * and clearSurface inform it before the parent reconfigures or stops the codec. The correction
 * matrix is set up lazily, from the width and height of the first output format, and closeOutput
 * clears that state together with the native resources.
 */
package com.selrevio.imagetransmission.decoder;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.view.Surface;

import com.selrevio.imagetransmission.log.Logcat;

import java.nio.ByteBuffer;

/**
 * 用于视频校正解码器
 */
public class RectifyHDecoder extends HardDecoder {
    static {
        // Runs when the class loads. If the library is missing, loading the class fails with
        // UnsatisfiedLinkError.
        System.loadLibrary("videorectify");
    }
    /**
     * When true, the constructor opens a test file and onBufferUpdated appends every output frame
     * to it, corrected or not.
     */
    private boolean saveEnabled;
    // 解码宽度
    private int width = 1280;
    // 解码高度
    private int height = 720;

    // 校正矩阵是否已初始化
    private volatile boolean initialized = false;

    // 两个映射矩阵
    private double[] mapX;
    private double[] mapY;

    // 当前帧计数
    private int frameCounter = 0;

    public RectifyHDecoder(Context context, int encodeMime, double[] mapX, double[] mapY) {
        // The parent constructor has already created the codec before the native side is
        // initialized below.
        super(context, encodeMime);
        this.mapX = mapX;
        this.mapY = mapY;
        if (saveEnabled) {
            openTestFile("rectifiedvideo.data");
        }
        // 初始化native数据
        nativeInit();
    }

    // 初始化数据
    private void initMatrix(int width, int height) {
        Logcat.d("RectifyHDecoder", "init, initialized ? " + initialized);
        if (!initialized) {
            this.width = width;
            this.height = height;
            nativeInitializeMatrix(width, height, mapX, mapY);
            initialized = true;
        }
    }

    /**
     * Copies the bytes between position and limit into a new array. For a 1280x720 YUV420 frame
     * that is 1280 * 720 * 1.5 = 1382400 bytes. Only semi-planar and flexible YUV420 frames are
     * corrected; other formats pass through uncorrected.
     */
    private void onBufferUpdated(ByteBuffer bytes, int colorFormat) {
        Logcat.d("RectifyHDecoder", "onBufferUpdated: " + bytes.getClass().getName());
        byte[] buffer;
        bytes.get(buffer = new byte[bytes.limit() - bytes.position()]);
        if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
                || colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible) {
            // 校正图像信息
            undistortYuv420sp(buffer, width, height, mapX, mapY);
        }
        if (saveEnabled) {
            writeToFile(buffer);
        }
    }

    /////////////////////////////////////////////
    ///////////native methods///////////
    /////////////////////////////////////////////
    private native int nativeInit();

    /**
     * Returns an int status, which the calls in this class ignore.
     */
    private native int nativeInitializeMatrix(int width, int height, double[] mapX, double[] mapY);

    private native int nativeUpdateSurface(Surface surface);

    private native int nativeOnSurfaceDestroy(Surface surface);

    /**
     * isReady treats a return value of 0 as an available surface.
     */
    private native int nativeIsSurfaceAvailable();

    private native int undistortYuv420sp(byte[] buffer, int width, int height, double[] mapX, double[] mapY);

    private native void nativeRelease();
    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void setSurface(Surface surface) {
        // native surface初始化
        nativeUpdateSurface(surface);
        // The native side gets the surface first. The parent then resets the codec and configures
        // it through the override below.
        super.setSurface(surface);
    }

    @Override
    protected void configureSurface(Surface surface) {
        // Unlike the parent, exceptions from configure or start are not caught here, so they reach
        // whoever called setSurface.
        if (codec != null) {
            // 不直接输出到surface，解码数据交由native绘制
            codec.configure(mediaFormat, null, null, 0);
            codec.start();
        }
    }

    @Override
    public void clearSurface(Surface surface) {
        // native清除surface
        nativeOnSurfaceDestroy(surface);
        // The native surface is dropped first, and then the parent flushes and stops the codec.
        super.clearSurface(surface);
    }

    @Override
    public boolean isReady() {
        // Ready only when native code reports an available surface, whatever state the codec is
        // in.
        return nativeIsSurfaceAvailable() == 0;
    }

    @Override
    protected void decodeFrame(byte[] buffer) {
        // 判断是否是关键帧
        boolean isKeyFrame = decode(buffer);
        // Turns true once one input buffer has been queued. The loop then ends after that pass, so
        // each call feeds exactly one frame.
        boolean inputQueued = false;
        // On API levels below 21, output comes from the buffer array fetched up front. That array
        // is refreshed whenever INFO_OUTPUT_BUFFERS_CHANGED is returned.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            ByteBuffer[] inputBuffers = codec.getInputBuffers();
            ByteBuffer[] outputBuffers = codec.getOutputBuffers();
            // Assumed until an output format change reports the real color format. Frames before
            // then are corrected at the default 1280x720.
            int originColorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
            // 5.0以下方法
            while (!stopped) {
                try {
                    int inputBufferId = codec.dequeueInputBuffer(1000L);
                    if (inputBufferId >= 0) {
                        inputQueued = true;
                        ByteBuffer inputBuffer = inputBuffers[inputBufferId];
                        inputBuffer.clear();
                        if (buffer != null) {
                            // 发送包
                            // 这里代表码流的键入
                            inputBuffer.put(buffer);
                            codec.queueInputBuffer(inputBufferId, 0, buffer.length, ++frameCounter * 200, 0);
                        } else {
                            codec.queueInputBuffer(inputBufferId, 0, 0, ++frameCounter * 200, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        }
                    }

                    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                    // 解码输出数据
                    int outputBufferId = codec.dequeueOutputBuffer(info, 1000L);
                    if (outputBufferId >= 0) {
                        // The decoded bytes lie at the info's offset and size in that buffer.
                        ByteBuffer outputBuffer = outputBuffers[outputBufferId];
                        // Example: offset 0 and size 1382400 give position 0 and limit 1382400, so
                        // exactly the decoded frame is copied.
                        outputBuffer.limit(info.offset + info.size);
                        outputBuffer.position(info.offset);
                        onBufferUpdated(outputBuffer, originColorFormat);
                        // false, because no surface was configured. Display is left to native
                        // code, not the codec.
                        codec.releaseOutputBuffer(outputBufferId, false);
                    } else if (outputBufferId == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        //only for API < 21
                        outputBuffers = codec.getOutputBuffers();
                    } else if (outputBufferId == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        MediaFormat newFormat = codec.getOutputFormat();
                        // The first format change also sets up the matrix, using the width and
                        // height it reports.
                        originColorFormat = newFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT);
                        // 尚未初始化时按输出尺寸初始化矩阵
                        if (!initialized) {
                            initMatrix(newFormat.getInteger(MediaFormat.KEY_WIDTH), newFormat.getInteger(MediaFormat.KEY_HEIGHT));
                        }
                    }
                } catch (IllegalStateException e) {
                    Logcat.e("RectifyHDecoder", "decode frame, in illegal state");
                    // Unlike the parent, this path resets without configuring again. Because
                    // stopped is now true, frames are dropped until setSurface runs.
                    resetDecoder();
                    break;
                }
                if (inputQueued) {
                    break;
                }
            }
        } else {
            while (!stopped) {
                try {
                    int inputBufferId = codec.dequeueInputBuffer(1000L);
                    Logcat.d("RectifyHDecoder", "inputBufferId: " + inputBufferId + ", isKeyFrame: " + isKeyFrame);
                    if (inputBufferId >= 0) {
                        ByteBuffer inputBuffer = codec.getInputBuffer(inputBufferId);
                        if (inputBuffer == null) {
                            continue;
                        }
                        inputBuffer.clear();
                        if (buffer != null) {
                            // 发送包
                            // 这里代表码流的键入
                            inputBuffer.put(buffer);
                            codec.queueInputBuffer(inputBufferId, 0, buffer.length, ++frameCounter * 200, 0);
                        } else {
                            codec.queueInputBuffer(inputBufferId, 0, 0, ++frameCounter * 200, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        }
                        inputQueued = true;
                    }

                    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                    // 解码输出数据
                    int outputBufferId = codec.dequeueOutputBuffer(info, 1000L);
                    Logcat.d("RectifyHDecoder", "outputBufferId: " + outputBufferId);
                    if (outputBufferId >= 0) {

                        // From API 21, the format is read per output buffer. The first output
                        // therefore fixes the matrix size and supplies that frame's color format.
                        MediaFormat newFormat = codec.getOutputFormat(outputBufferId);
                        if (!initialized) {
                            initMatrix(newFormat.getInteger(MediaFormat.KEY_WIDTH), newFormat.getInteger(MediaFormat.KEY_HEIGHT));
                        }
                        int originColorFormat = newFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT);
                        onBufferUpdated(codec.getOutputBuffer(outputBufferId), originColorFormat);
                        codec.releaseOutputBuffer(outputBufferId, false);
                    }
                } catch (IllegalStateException e) {
                    // Only logged. The codec is not reset and stopped is unchanged, so the next
                    // frame tries again with the same codec.
                    Logcat.e("RectifyHDecoder", "decodeFrame exception");
                    e.printStackTrace();
                    break;
                }
                if (inputQueued) {
                    break;
                }
            }
        }
        Logcat.d("RectifyHDecoder", "decode end>>>>>>>>>>" + this);
    }

    @Override
    public void closeOutput() {
        Logcat.d("RectifyHDecoder", "release, start surface: " + mSurface);
        // The parent releases the codec first, so no decode is running when the native resources
        // are freed below.
        super.closeOutput();
        // Cleared so that a later initMatrix would rebuild the matrix from a newly reported size.
        initialized = false;
        nativeRelease();
        mSurface = null;
        Logcat.d("RectifyHDecoder", "release, surface: " + mSurface);
    }
}
