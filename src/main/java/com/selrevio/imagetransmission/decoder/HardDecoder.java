/*
 * Decodes H.264 or H.265 frames with MediaCodec and renders them straight onto a Surface. The
 * constructor creates the codec, setSurface configures and starts it, and onFrame feeds one frame
 * at a time through decodeFrame. clearSurface, onStart and closeOutput stop, reset or release the
 * codec. The volatile stopped flag gates both onFrame and the decode loops, and lock keeps
 * decoding apart from surface and lifecycle changes. The flag is set before the lock is taken, so
 * a running decode loop ends and frees the lock; frames that arrive while stopped are dropped, not
 * queued.
 */
package com.selrevio.imagetransmission.decoder;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.view.Surface;

import com.selrevio.imagetransmission.log.Logcat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class HardDecoder extends VideoDecoder {
    /**
     * Null when creation failed or after closeOutput released it. Most methods check for null
     * before using the codec.
     */
    protected MediaCodec codec;
    protected MediaFormat mediaFormat;
    // 当前解码状态
    protected volatile boolean stopped = true;
    // 解码同步
    private final Object lock = new Object();
    // 当前帧计数
    private int frameIndex = 0;
    // 上一帧时间
    private long lastFrameTime = 0;

    /**
     * configureCodec runs inside the constructor, before any listener can be set on this instance.
     */
    public HardDecoder(Context context, int encodeMime) {
        super(context, encodeMime);
        mEncodeMime = encodeMime;
        mDecodeType = IDecodeListener.DECODE_TYPE_HARD;
        configureCodec(encodeMime);
    }

    /**
     * Picks HEVC for encodeMime 2 and AVC for any other value. If createDecoderByType fails, codec
     * stays null, null-guarded methods do nothing, and the listener gets error 1.
     */
    private void configureCodec(int encodeMime) {
        String mimeType = encodeMime == ENCODE_MIME_H265 ? MediaFormat.MIMETYPE_VIDEO_HEVC :
                MediaFormat.MIMETYPE_VIDEO_AVC;
        // This fixed 320x240 format is the one configureSurface passes to configure.
        mediaFormat = MediaFormat.createVideoFormat(mimeType, 320, 240);

        // 创建解码器
        try {
            codec = MediaCodec.createDecoderByType(mimeType);
            // The capabilities are read only to log the color formats the decoder supports.
            MediaCodecInfo.CodecCapabilities capabilities = codec.getCodecInfo().getCapabilitiesForType(mimeType);
            int[] colorFormats = capabilities.colorFormats;
            Logcat.d("HardDecoder", "colorFormats: " + Arrays.toString(colorFormats));
        } catch (IOException e) {
            e.printStackTrace();
            if (mDecodeListener != null) {
                mDecodeListener.onDecodeFailed(IDecodeListener.DECODE_TYPE_HARD, 1);
            }
        }
    }

    /**
     * The constructor runs before any listener is set, so a codec that could not be created is
     * reported to the listener when it is set.
     */
    @Override
    public void setDecodeListener(IDecodeListener listener) {
        super.setDecodeListener(listener);
        if (codec == null && listener != null) {
            listener.onDecodeFailed(IDecodeListener.DECODE_TYPE_HARD, 1);
        }
    }

    /**
     * Resets before releasing. Once codec is null, setSurface leaves stopped true and every later
     * frame is skipped.
     */
    private void releaseCodec() {
        Logcat.d("HardDecoder", "release decoder start");
        resetDecoder();
        if (codec != null) {
            codec.release();
            codec = null;
        }
        Logcat.d("HardDecoder", "release decoder end");
    }

    ///////////////////////////////////////////////////////////////////////////
    // surface相关
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void setSurface(Surface surface) {
        super.setSurface(surface);
        // stopped stays true while the codec is reset and reconfigured under the decode lock, so
        // onFrame skips decoding during the switch. A released codec keeps it true.
        stopped = true;
        synchronized (lock) {
            resetDecoder();
            Logcat.d("HardDecoder", "onSurfaceCreate, mDecoder: " + codec);
            configureSurface(surface);
        }
        // If configure or start failed inside configureSurface, the codec is still non-null, so
        // decoding resumes. The first IllegalStateException in decodeFrame then triggers a reset
        // and another configure.
        stopped = codec == null;
    }

    // 配置codec的surface输入
    protected void configureSurface(Surface surface) {
        // Exceptions from configure or start are only logged, so the caller doesn't learn that the
        // codec is unusable.
        if (codec != null) {
            try {
                codec.configure(mediaFormat, surface, null, 0);
                codec.start();
            } catch (IllegalArgumentException | IllegalStateException e) {
                Logcat.e("HardDecoder", "failed to config decoder!", e);
            }
        }
    }

    @Override
    public void clearSurface(Surface surface) {
        super.clearSurface(surface);
        Logcat.d("HardDecoder", "onSurfaceDestroy, surface: " + surface);
        // Set before locking so that an active decode loop sees it and ends, which frees the lock
        // for the flush and stop below.
        stopped = true;
        synchronized (lock) {
            if (codec != null) {
                try {
                    codec.flush();
                    resetDecoder();
                    codec.stop();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * MediaCodec.reset exists only from API 21, so older versions fall back to stop. In both cases
     * the codec must be configured and started again before it can decode, and stopped is left
     * true.
     */
    protected void resetDecoder() {
        Logcat.d("HardDecoder", "resetDecoder start");
        if (codec != null) {
            stopped = true;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                try {
                    codec.stop();
                } catch (IllegalStateException e) {
                    Logcat.d("HardDecoder", "failed to stop decoder", e);
                }
            } else {
                try {
                    codec.reset();
                } catch (MediaCodec.CodecException e) {
                    Logcat.d("HardDecoder", "failed to reset decoder", e);
                }
            }
        }
        Logcat.d("HardDecoder", "resetDecoder end");
    }

    ///////////////////////////////////////////////////////////////////////////
    // 解码相关
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onFrame(byte[] data) {
        // data must not be null, because its length is read for the log line. The interval since
        // the previous frame is only logged.
        super.onFrame(data);
        long current = System.currentTimeMillis();
        long diff = current - lastFrameTime;
        Logcat.d("HardDecoder", "diff >>>>>>>> " + diff + ", length: " + data.length);
        // Checked outside the lock, then decoding runs inside it. A surface or lifecycle change
        // that holds the lock makes this call wait.
        if (!stopped) {
            synchronized (lock) {
                decodeFrame(data);
            }
        }
        lastFrameTime = current;
    }

    @Override
    public void onStart() {
        // Stops and resets the codec under the lock. Afterwards stopped is true, so frames are
        // dropped until setSurface configures the codec again.
        super.onStart();
        synchronized (lock) {
            MediaCodec handle = codec;
            if (handle != null) {
                // 停止解码器
                handle.stop();
            }
            resetDecoder();
        }
    }

    /**
     * Loops until one input buffer is obtained, each attempt waiting up to 1000 µs. It queues the
     * frame, tries once to take an output buffer, and renders that buffer to the surface. The loop
     * returns after the pass that queued input, so each call feeds one frame, and output may lag
     * input by several calls.
     */
    protected void decodeFrame(byte[] buffer) {
        // 判断是否是关键帧
        boolean isKeyFrame = decode(buffer);
        boolean inputQueued = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            ByteBuffer[] inputBuffers = codec.getInputBuffers();
            codec.getOutputBuffers();
            // 5.0以下方法
            while (!stopped) {
                try {
                    if (codec == null) {
                        break;
                    }
                    int inputBufferId = codec.dequeueInputBuffer(1000L);
                    if (inputBufferId >= 0) {
                        inputQueued = true;
                        ByteBuffer inputBuffer = inputBuffers[inputBufferId];
                        inputBuffer.clear();
                        inputBuffer.put(buffer);
                        // 发送包
                        // 这里代表码流的键入
                        if (buffer != null) {
                            // For example, the third frame fed gets presentation time 600.
                            codec.queueInputBuffer(inputBufferId, 0, buffer.length, ++frameIndex * 200, 0);
                        } else {
                            codec.queueInputBuffer(inputBufferId, 0, 0,
                                    ++frameIndex * 200, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        }
                    }

                    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                    // 解码输出数据
                    int outputBufferId = codec.dequeueOutputBuffer(info, 1000L);
                    if (outputBufferId >= 0) {
                        // Passing true renders this output buffer onto the surface given to
                        // configure.
                        codec.releaseOutputBuffer(outputBufferId, true);
                    } else if (outputBufferId == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        codec.getOutputBuffers();
                    } else if (outputBufferId == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        codec.getOutputFormat();
                    }
                } catch (IllegalStateException e) {
                    Logcat.e("HardDecoder", "decode frame, in illegal state");
                    // Recovery resets the codec and, when a surface is known, configures it again.
                    // stopped stays true after the reset, so later frames are skipped until
                    // setSurface runs.
                    resetDecoder();
                    if (mSurface != null) {
                        configureSurface(mSurface);
                        Logcat.d("HardDecoder", "decode end>>>>>>>>>>");
                        return;
                    }
                    break;
                }
                if (inputQueued) {
                    Logcat.d("HardDecoder", "decode end>>>>>>>>>>");
                    return;
                }
            }
        } else {
            while (!stopped) {
                try {
                    if (codec == null) {
                        break;
                    }
                    int inputBufferId = codec.dequeueInputBuffer(1000L);
                    Logcat.d("HardDecoder", "inputBufferId: " + inputBufferId + ", isKeyFrame: " + isKeyFrame);
                    if (inputBufferId >= 0) {
                        ByteBuffer inputBuffer = codec.getInputBuffer(inputBufferId);
                        if (inputBuffer == null) {
                            // Tries again on the next pass of the loop, without having queued
                            // anything.
                            continue;
                        }
                        inputBuffer.clear();
                        if (buffer != null) {
                            // 发送包
                            // 这里代表码流的键入
                            inputBuffer.put(buffer);
                            codec.queueInputBuffer(inputBufferId, 0, buffer.length, ++frameIndex * 200, 0);
                        } else {
                            codec.queueInputBuffer(inputBufferId, 0, 0, ++frameIndex * 200, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        }
                        inputQueued = true;
                    }

                    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                    // 解码输出数据
                    int outputBufferId = codec.dequeueOutputBuffer(info, 1000L);
                    Logcat.d("HardDecoder", "outputBufferId: " + outputBufferId);
                    if (outputBufferId >= 0) {
                        codec.getOutputBuffer(outputBufferId);
                        codec.getOutputFormat(outputBufferId);
                        codec.releaseOutputBuffer(outputBufferId, true);
                    }
                } catch (IllegalStateException e) {
                    Logcat.e("HardDecoder", "decodeFrame exception");
                    resetDecoder();
                    if (mSurface != null) {
                        configureSurface(mSurface);
                        Logcat.d("HardDecoder", "decode end>>>>>>>>>>");
                        return;
                    }
                    break;
                }
                if (inputQueued) {
                    Logcat.d("HardDecoder", "decode end>>>>>>>>>>");
                    return;
                }
            }
        }
        Logcat.d("HardDecoder", "decode end>>>>>>>>>>");
    }

    @Override
    public boolean decode(byte[] data) {
        // Treats the frame as a key frame by reading the NAL header at index 4, which assumes a
        // 4-byte start code before it. Arrays shorter than 5 bytes are never key frames.
        if (data == null || data.length < 5) {
            return false;
        }
        // check if image is idr.
        if (mEncodeMime == ENCODE_MIME_H265) {
            // The H.265 NAL type is bits 1 to 6 of the header byte, and types 16 to 21 are the
            // random-access (IRAP) types. Example: 0x26 gives (0x26 & 0x7E) >> 1 = 19, which is
            // IDR, so the result is true.
            int type = (data[4] & 0x7E) >> 1;
            return type >= 16 && type <= 21;
        } else {
            int type = data[4] & 0xFF;
            Logcat.d("HardDecoder", "type: " + type);
            // Only the exact byte 0x65 counts (nal_ref_idc 3, type 5 IDR). An IDR header with a
            // different ref_idc bit pattern returns false.
            return type == 0x65;
        }
    }


    @Override
    public void closeOutput() {
        super.closeOutput();
        // Set before the lock so that a running decode loop exits. Once the codec is released,
        // setSurface can't restart decoding on this instance.
        stopped = true;
        synchronized (lock) {
            Logcat.d("HardDecoder", "release in sync lock");
            stopped = true;
            releaseCodec();
            mediaFormat = null;
        }
    }
}
