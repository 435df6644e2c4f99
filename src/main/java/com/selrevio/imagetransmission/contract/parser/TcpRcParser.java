/*
 * Parses framed packets from a camera link: each carries a command id at byte 11, a little-endian
 * 32-bit payload length at bytes 5 to 8, and a payload starting at byte 16. Video packets (0x90)
 * are put back together from fragments into whole frames and handed to a BufferedDecoder, while
 * sequence gaps and broken fragment runs add to a shared loss counter that is pushed to the
 * decoder. A stream-parameters packet records camera settings and sets up the decoder once through
 * onMime, until release clears that state. Other commands are decoded into values and passed to
 * the camera or upgrade listener, and every path of parse returns null.
 */
package com.selrevio.imagetransmission.contract.parser;

import android.content.Context;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.selrevio.imagetransmission.connection.FrameListener;
import com.selrevio.imagetransmission.contract.protocol.camera.CameraInfo;
import com.selrevio.imagetransmission.decoder.BufferedDecoder;
import com.selrevio.imagetransmission.decoder.DecodeConfig;
import com.selrevio.imagetransmission.decoder.VideoDecoder;
import com.selrevio.imagetransmission.log.Logcat;

import fantastic.ParseResult;
import month.GimbalZoomInfo;
import month.ThermalTempInfo;
import month.TripodConfig;
import month.UpgradeListener;
import cyraria.ProtocolV2;
import util.ByteUtil;

import java.nio.charset.Charset;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class TcpRcParser extends AbstractVideoParser {

    private static final String TAG = "TcpRCParser";
    /**
     * Holds the fragments of the frame being built. It is null between frames and after a frame is
     * delivered.
     */
    private volatile byte[] frameBuffer;
    /**
     * Last video sequence number seen, an unsigned 32-bit value kept in a long. Zero means none
     * has been seen yet.
     */
    private volatile long seq;
    /**
     * Index of the last fragment that arrived in order within the current frame, or -1 before the
     * first one.
     */
    private final AtomicInteger lastPkgIndex;
    private final AtomicLong lossCount;
    /**
     * Makes a broken fragment run add at most one loss per frame.
     */
    private volatile boolean frameLossCounted = false;
    /**
     * Number of fragments appended into frameBuffer for the current frame.
     */
    private int frameFragments = 0;
    /**
     * Created in onMime and cleared in release. Frames reach the decoder only while it is set.
     */
    private BufferedDecoder decoderWrapper;

    private FrameListener frameListener;
    private volatile boolean mimeInitialized = false;
    private CameraInfo cameraInfo;
    private UpgradeListener upgradeListener;
    private GimbalZoomInfo gimbalZoomInfo;

    public TcpRcParser(Context context) {
        super(context, false);
        lastPkgIndex = new AtomicInteger(-1);
        lossCount = new AtomicLong(0);
    }

    /**
     * Adds the gap between the previous and the new sequence number to the loss count. For
     * example, going from 10 to 13 adds 2, and a repeat of 10 adds nothing. No gap is counted when
     * the previous value is 0, so the first packet adds no loss.
     */
    private void updateSeq(long seq) {
        if (seq < this.seq) {
            // sequence number wrapped around
            lossCount.addAndGet(0xFFFFFFFFL - this.seq);
        } else {
            if (this.seq != 0x00 && seq - this.seq > 0x00) {
                lossCount.addAndGet(seq - this.seq - 0x01);
            }
            if (mDecoder != null) {
                mDecoder.onPacketLoss(lossCount.get());
            }
        }
        // Keeps the counter from passing the long range by starting it again at zero.
        if (lossCount.get() >= Long.MAX_VALUE) lossCount.set(0x00);
        this.seq = seq;
    }

    /**
     * Counts one lost frame and pushes the new total to the decoder, if there is one.
     */
    private void incrementLossCount() {
        lossCount.incrementAndGet();
        if (mDecoder != null) {
            mDecoder.onPacketLoss(lossCount.get());
        }
    }

    private int getCmdId(byte[] packet) {
        return packet[11] & 0xFF;
    }

    /**
     * Little-endian: bytes 5 to 8 of 0x10 0x00 0x00 0x00 give 16.
     */
    private int getProtocolDataLen(byte[] packet) {
        return (packet[5] & 0xFF)
                | ((packet[6] << 8) & 0xFF00)
                | ((packet[7] << 16) & 0xFF0000)
                | ((packet[8] << 24) & 0xFF000000);
    }

    private byte[] getProtocolData(byte[] packet, int len) {
        // Copies len bytes from offset 16, just after the fixed 16-byte header.
        return ByteUtil.copyRange(packet, 16, len);
    }

    /**
     * Logs and returns false when the payload is shorter than the command needs, so the caller
     * drops the packet.
     */
    private boolean hasLength(byte[] protocolData, int minLen, int cmdId) {
        if (protocolData.length < minLen) {
            Logcat.e(TAG, "invalid data for cmd id: " + cmdId);
            return false;
        }
        return true;
    }

    @Override
    public void onMime(int codec, int bitrate) {
        // Only the first call after construction or release sets up the decoder. Later
        // stream-parameter packets update cameraInfo but keep the decoder.
        if (mimeInitialized) {
            Logcat.d(TAG, "mime had been initialized, ignore reinitialize");
            return;
        }
        // Reads the camera index from cameraInfo, which the stream command fills in before it
        // calls this method.
        super.onMimeConfig(codec, bitrate, getCameraInfo().getIndex());

        decoderWrapper = new BufferedDecoder(mDecoder, this);
        Logcat.d(TAG, "onMime, mDecoderWrapper: " + decoderWrapper + ", frameListener: " + frameListener);
        decoderWrapper.setDecodeConfig(new DecodeConfig());

        // The listener held in frameListener is handed to each new wrapper.
        if (frameListener != null) {
            decoderWrapper.setFrameListener(frameListener);
        }
        mimeInitialized = true;
    }

    @Override
    public void setFrameListener(FrameListener listener) {
        // Stored so that a wrapper created later in onMime also receives it.
        frameListener = listener;
        if (decoderWrapper != null) {
            decoderWrapper.setFrameListener(listener);
        }
    }

    @Override
    public void release() {
        // Resets sequence, loss and camera state, and clears mimeInitialized so the next
        // stream-parameter packet builds a new wrapper.
        super.release();
        if (decoderWrapper != null) {
            decoderWrapper.reset();
            decoderWrapper = null;
        }
        seq = 0x00;
        lossCount.set(0x00);
        cameraInfo = null;
        mimeInitialized = false;
    }

    @Override
    protected void onDecoderUpdated(VideoDecoder decoder) {
        // Points the existing wrapper at the replacement decoder, so buffered frames go to it.
        if (decoderWrapper != null) {
            decoderWrapper.setDecoder(decoder);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public ParseResult parse(byte[] data) {
        // The base class sees every packet first, including ones rejected below.
        super.parse(data);
        if (data == null || data.length < 16) {
            Logcat.e(TAG, "packet shorter than header");
            return null;
        }
        int cmdId = getCmdId(data);
        int dataLen = getProtocolDataLen(data);
        byte[] protocolData = getProtocolData(data, dataLen);
        // A declared length that does not match the bytes actually copied means the header and
        // body disagree, so the packet is dropped.
        if (dataLen != protocolData.length) {
            Logcat.e(TAG, "length from protocol not equals to data real length");
            return null;
        }
        // Branches that return only inside a cameraListener check fall through to the final log
        // when no listener is set.
        if (cmdId == ProtocolV2.Commands.recordStatusCommand) {//GET_CAMERA_RECORD_STATUS
            if (!hasLength(protocolData, 1, cmdId)) {
                return null;
            }
            Logcat.d(TAG, "GET_CAMERA_RECORD_STATUS, data len " + protocolData.length + "data = " + ByteUtil.toHexString(protocolData));
            if (cameraListener != null) {
                cameraListener.onRecordStatus(protocolData[0]);
                return null;
            }
        } else if (cmdId == 0x81) {
            if (!hasLength(protocolData, 2, cmdId)) {
                return null;
            }
            if (cameraListener != null) {
                // Byte 0 is passed as the first value. Byte 1 equal to 1 becomes true.
                cameraListener.setDecodeConfig(protocolData[0], protocolData[1] == 1);
                return null;
            }
        } else if (cmdId == ProtocolV2.Commands.streamCommand) {//stream parameters
            if (!hasLength(protocolData, 9, cmdId)) {
                return null;
            }
            if (cameraInfo == null) {
                cameraInfo = new CameraInfo();
            }
            CameraInfo.CameraSettings settings = new CameraInfo.CameraSettings();
            settings.setType(protocolData[0]);
            // Codec byte 1 maps to H.264 and 2 to H.265. Any other value falls back to H.264.
            String mime = protocolData[1] == 0x01 ? "video/avc" : protocolData[1] == 0x02 ? "video/hevc" : "video/avc";
            settings.setValue(protocolData[1]);
            settings.setLabel(mime);
            // Gain, offset and bitrate are little-endian 16-bit values. For example, bitrate bytes
            // 0x10 0x27 give 0x2710, which is 10000.
            int h1 = ((protocolData[3] & 0xFF) << 8) & 0xFF00;
            int gain = h1 | (protocolData[2] & 0xFF);
            settings.setGain(gain);
            h1 = ((protocolData[5] & 0xFF) << 8) & 0xFF00;
            settings.setOffset(h1 | (protocolData[4] & 0xFF));
            h1 = ((protocolData[7] & 0xFF) << 8) & 0xFF00;
            int bitrate = h1 | (protocolData[6] & 0xFF);
            settings.setBitrate(bitrate);
            settings.setFrameRate(protocolData[8] & 0xFF);
            cameraInfo.putSettings(protocolData[0], settings);
            // Only setting types 1 and 2 set up the decoder. Other types are only recorded.
            if (protocolData[0] == 0x01 || protocolData[0] == 0x02) {
                if ("video/hevc".equals(mime)) {
                    onMime(VideoDecoder.ENCODE_MIME_H265, bitrate);
                } else {
                    onMime(VideoDecoder.ENCODE_MIME_H264, bitrate);
                }
            }
            if (cameraListener != null) {
                cameraListener.onCameraInfo(cameraInfo);
            }
            Logcat.d(TAG, "stream parameters: " + settings + ", camera listener: " + cameraListener);
            return null;
        } else if (cmdId == 0x90) {//video stream packet, possibly split into several parts
            // The first 6 bytes are the fragment header: a little-endian 32-bit sequence number,
            // the fragment count, and the fragment index. Frame bytes start at offset 6.
            if (protocolData.length < 6) {
                Logcat.e(TAG, "invalid data for id: " + cmdId);
                return null;
            }
            long seq = ((((long) (protocolData[3] & 0xFF)) << 24) & 0xFF000000L)
                    | ((protocolData[2] << 16) & 0xFF0000)
                    | ((protocolData[1] << 8) & 0xFF00)
                    | (protocolData[0] & 0xFF);
            int pkgCount = protocolData[4] & 0xFF;
            int pkgIndex = protocolData[5] & 0xFF;
            Logcat.d(TAG, "pkg count: " + pkgCount + ", seq: " + seq);
            if (pkgCount > 1) {
                // A fragment with index 0 begins a new frame, as a single-fragment frame does.
                if (pkgIndex == 0) {
                    frameLossCounted = false;
                    lastPkgIndex.set(-1);
                }
                // A fragment counts as in order only when its index is exactly one above
                // lastPkgIndex. Out-of-order runs add one loss at most, until a new frame clears
                // frameLossCounted.
                if (pkgIndex - lastPkgIndex.get() != 1) {
                    Logcat.e(TAG, "frame loss, pkg index: " + pkgIndex + ", mFrameBreakLossCounted: " + frameLossCounted);
                    if (!frameLossCounted) {
                        frameLossCounted = true;
                        incrementLossCount();
                    }
                } else {
                    lastPkgIndex.incrementAndGet();
                }
                // Appends to the current frame unless no frame is open, this is index 0, or the
                // count is already reached. In any of those cases a new buffer starts from this
                // fragment. After a lost middle fragment, the remaining fragments are still
                // appended.
                if (frameBuffer != null && pkgIndex != 0 && frameFragments < pkgCount) {
                    frameBuffer = ByteUtil.concat(frameBuffer, ByteUtil.copyFrom(protocolData, 6));
                    frameFragments++;
                } else {
                    frameBuffer = ByteUtil.copyFrom(protocolData, 6);
                    frameFragments = 1;
                }
                // The fragment whose index is count minus one closes the frame. The buffer is
                // delivered whether or not fragments were missing, and then cleared.
                if (pkgCount == pkgIndex + 1) {
                    if (decoderWrapper != null) {
                        decoderWrapper.onFrameData(frameBuffer);
                    }
                    frameBuffer = null;
                    frameFragments = 0;
                }
            } else {
                // A single-fragment frame resets the fragment tracking and is delivered directly.
                frameLossCounted = false;
                lastPkgIndex.set(-1);
                if (decoderWrapper != null) {
                    decoderWrapper.onFrameData(ByteUtil.copyFrom(protocolData, 6));
                }
            }
            // Runs for every video packet, after the frame handling.
            updateSeq(seq);
            return null;
        } else if (cmdId == ProtocolV2.Commands.dateTimeCommand) {
            if (protocolData.length <= 0) {
                return null;
            }
            // Only a value of 1 asks the callback to send the date and time.
            if (protocolData[0] == 0x01) {
                if (parserCallback != null) {
                    parserCallback.onDateTimeRequest();
                }
            }
            return null;
        } else if (cmdId == ProtocolV2.Commands.versionCommand) {//CAMERA_VERSION
            if (!hasLength(protocolData, 3, cmdId)) {
                return null;
            }
            Logcat.d(TAG, "CAMERA_VERSION, data len " + protocolData.length + "data = " + ByteUtil.toHexString(protocolData));
            // Version bytes are in reverse order: 3, 1, 2 gives "v2.1.3".
            String version = "v" + protocolData[2] + "." + protocolData[1] + "." + protocolData[0];
            if (cameraInfo == null) {
                cameraInfo = new CameraInfo();
            }
            cameraInfo.setName(version);
            // The optional fourth byte sets the camera index that onMime later reads.
            if (protocolData.length > 3) {
                cameraInfo.setIndex(protocolData[3] & 0xFF);
            }
            if (cameraListener != null) {
                cameraListener.onCameraInfo(cameraInfo);
                return null;
            }
        } else if (cmdId == ProtocolV2.Commands.autoRecordCommand) {
            if (!hasLength(protocolData, 1, cmdId)) {
                return null;
            }
            if (cameraListener != null) {
                boolean recording = protocolData[0] == 0x01;
                cameraListener.setRecording(recording);
                return null;
            }
        } else if (cmdId == ProtocolV2.Commands.heartbeatCommand) {
            return null;
        } else if (cmdId == ProtocolV2.Commands.modeCommand) {
            if (!hasLength(protocolData, 1, cmdId)) {
                return null;
            }
            if (cameraListener != null) {
                cameraListener.setMode(protocolData[0]);
                return null;
            }
        } else if (cmdId == 0x89) {
            if (!hasLength(protocolData, 4, cmdId)) {
                return null;
            }
            if (cameraListener != null) {
                // Little-endian 32-bit value in tenths: 25 gives a gain of 2.5.
                long gain = ((((long) (protocolData[3] & 0xFF)) << 24) & 0xFF000000L) | ((protocolData[2] << 16) & 0xFF0000) | ((protocolData[1] << 8) & 0xFF00) | (protocolData[0] & 0xFF);
                cameraListener.setGain(gain / 10f);
                return null;
            }
        } else if (cmdId == 0x8a) {//temperature data
            if (cameraListener != null) {
                // The length is only checked when a listener is set. With no listener, the branch
                // goes straight to the final log.
                if (protocolData.length < 18) {
                    Logcat.e(TAG, "invalid protocol data for id: " + cmdId);
                    return null;
                }
                ThermalTempInfo tempInfo = new ThermalTempInfo(0);
                // Temperatures are unsigned little-endian 16-bit values in hundredths: 0x10 0x0E
                // gives 3600, which is 36.0. Fields 3 to 8 are plain 16-bit integers.
                tempInfo.setMinTemp((protocolData[0] & 0xFF | ((protocolData[1] & 0xFF) << 8) & 0xFF00) / 100f);
                tempInfo.setMaxTemp((protocolData[2] & 0xFF | ((protocolData[3] & 0xFF) << 8) & 0xFF00) / 100f);
                tempInfo.setAvgTemp((protocolData[4] & 0xFF | ((protocolData[5] & 0xFF) << 8) & 0xFF00) / 100f);
                tempInfo.setPointX(protocolData[6] & 0xFF | ((protocolData[7] & 0xFF) << 8) & 0xFF00);
                tempInfo.setPointY(protocolData[8] & 0xFF | ((protocolData[9] & 0xFF) << 8) & 0xFF00);
                tempInfo.setWidth(protocolData[10] & 0xFF | ((protocolData[11] & 0xFF) << 8) & 0xFF00);
                tempInfo.setHeight(protocolData[12] & 0xFF | ((protocolData[13] & 0xFF) << 8) & 0xFF00);
                tempInfo.setRotation(protocolData[14] & 0xFF | ((protocolData[15] & 0xFF) << 8) & 0xFF00);
                tempInfo.setFlags(protocolData[16] & 0xFF | ((protocolData[17] & 0xFF) << 8) & 0xFF00);
                cameraListener.setParser(tempInfo);
                return null;
            }
        } else if (cmdId == 0x9e) {
            if (!hasLength(protocolData, 1, cmdId)) {
                return null;
            }
            if (cameraListener != null) {
                cameraListener.setBitrate(protocolData[0]);
                return null;
            }
        } else if (cmdId == ProtocolV2.Commands.gimbalZoomCommand) {//gimbal and zoom versions
            // Needs at least 8 payload bytes; shorter payloads are ignored without a log. The
            // result is only stored in gimbalZoomInfo.
            if (dataLen > 7) {
                String gimbalVersion = "v" + protocolData[2] + "." + protocolData[1] + "." + protocolData[0];
                int gimbalStatus = protocolData[3] & 0xFF;

                String zoomVersion = "v" + protocolData[6] + "." + protocolData[5] + "." + protocolData[4];
                int zoomStatus = protocolData[7] & 0xFF;
                // The first packet creates the object, and later packets overwrite its fields in
                // place.
                if (gimbalZoomInfo == null) {
                    gimbalZoomInfo = new GimbalZoomInfo(gimbalVersion, zoomVersion);
                } else {
                    gimbalZoomInfo.setGimbalVersion(gimbalVersion);
                    gimbalZoomInfo.setZoomVersion(zoomVersion);
                }
                gimbalZoomInfo.setGimbalStatus(gimbalStatus);
                gimbalZoomInfo.setZoomStatus(zoomStatus);
            }
            return null;
        } else if (cmdId == 0xa1) {//log info
            // Decoded with the platform default charset, then passed on through setVersion.
            String logInfo = new String(protocolData, Charset.defaultCharset());
            if (cameraListener != null) {
                cameraListener.setVersion(logInfo);
            } else {
                Logcat.d(TAG, "Log info, mCameraListener is null");
            }
            return null;
        } else if (cmdId == 0x05) {//upgrade block status
            if (upgradeListener != null) {
                // Byte 0 is the status, and bytes 1 to 4 are a little-endian block number. Status
                // values other than 0 and 1 are ignored.
                if(protocolData.length > 4){
                    long block = (((long)(protocolData[4] & 0xFF) << 24) & 0xFF000000 |
                            (((protocolData[3] & 0xFF) << 16) & 0xFF0000) |
                            (((protocolData[2]) << 8) & 0xFF00) |
                            (protocolData[1] & 0xFF));
                    if (protocolData[0] == 0x01) {
                        upgradeListener.onBlockStatus(1, block, 1);
                    } else if(protocolData[0] == 0x00) {
                        upgradeListener.onBlockStatus(0, block, 1);
                    }
                } else {
                    Logcat.e(TAG, "invalid data for cmd id: " + cmdId);
                }
            }
            return null;
        } else if (cmdId == 0x07) {//upgrade result
            if (!hasLength(protocolData, 1, cmdId)) {
                return null;
            }
            if (upgradeListener != null) {
                // Result 1 maps to status 2 and result 0 to status 3. Other values send nothing.
                if (protocolData[0] == 0x01) {
                    upgradeListener.onStatusChanged(2);
                } else if(protocolData[0] == 0x00) {
                    upgradeListener.onStatusChanged(3);
                }
            }
            return null;
        } else if (cmdId == 0x08) {//upgrade progress
            if (!hasLength(protocolData, 2, cmdId)) {
                return null;
            }
            if (upgradeListener != null) {
                upgradeListener.onUpgradeProgress(protocolData[0], protocolData[1]);
            }
            return null;
        } else if (cmdId == 0xb5) {
            if (!hasLength(protocolData, 1, cmdId)) {
                return null;
            }
            if (cameraListener != null) {
                cameraListener.setPalette(protocolData[0]);
                return null;
            }
        } else if (cmdId == 0x98) {//zoom
            if (!hasLength(protocolData, 2, cmdId)) {
                return null;
            }
            // Unsigned little-endian value in tenths: 0x0F 0x00 gives a zoom of 1.5.
            float zoom = (protocolData[0] & 0xFF
                    | ((protocolData[1] & 0xFF) << 8) & 0xFF00) / 10f;
            Logcat.d(TAG, "zoom: " + zoom + ", data: " + ByteUtil.toHexString(protocolData));
            if (cameraListener != null) {
                cameraListener.setZoom(zoom);
                return null;
            }
        } else if (cmdId == ProtocolV2.Commands.tripodConfigCommand) {//TRIPOD_CONFIG
            if (!hasLength(protocolData, 1, cmdId)) {
                return null;
            }
            Logcat.d(TAG, "GET_TRIPOD_HEAD_CONFIG, data len " + protocolData.length + "data = " + ByteUtil.toHexString(protocolData));
            if (cameraListener != null) {
                TripodConfig tripodConfig = new TripodConfig(protocolData[0]);
                // Each optional field is read only when the payload reaches its byte, so shorter
                // payloads leave the TripodConfig defaults for the remaining fields.
                if (dataLen > 1) {
                    tripodConfig.setHdrStatus(protocolData[1] == 0x01);
                }
                if (dataLen > 2) {
                    tripodConfig.setLogStatus(protocolData[2] == 0x01);
                }
                if (dataLen > 3) {
                    tripodConfig.setRecordStatus(protocolData[3] == 0x01);
                }
                if (dataLen > 4) {
                    tripodConfig.setGimbalMotionMode(protocolData[4]);
                }
                if (dataLen > 5) {
                    tripodConfig.setGimbalInstallDirection(protocolData[5]);
                }
                if (dataLen > 6) {
                    tripodConfig.setVideoOutputMode(protocolData[6]);
                }
                if (dataLen > 7) {
                    tripodConfig.setStitchingMode(protocolData[7]);
                }
                cameraListener.setVideoConfig(tripodConfig);
                Logcat.d(TAG, "tripod config: " + tripodConfig);
                return null;
            }
        } else {
            // Heartbeats and unknown command ids are dropped without a log.
            return null;
        }
        // Reached only by known commands whose handler needs a listener that is not set.
        Logcat.d(TAG, "mCameraListener is null");
        return null;
    }

    @Override
    public long getLossCount() {
        return lossCount.get();
    }

    @Override
    public int getSeq() {
        // Narrows the unsigned 32-bit value: 0xFFFFFFFF comes back as -1.
        return (int) seq;
    }

    public CameraInfo getCameraInfo() {
        Logcat.d(TAG, "getCameraInfo: " + cameraInfo);
        return cameraInfo;
    }

    @Override
    public int getFrameSize() {
        // Reports zero until onMime has created the wrapper.
        if (decoderWrapper != null) {
            return decoderWrapper.getFrameSize();
        }
        return 0;
    }
}
