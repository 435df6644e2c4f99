/*
 * Runs a camera link over a TcpWrapper and a TcpRcParser instead of RTSP. On connect it builds the
 * parser, gives it this object as its CameraSettings and ParserCallback, wraps the streams and
 * fires a timed series of requests. Each CameraSettings callback from the parser is passed on to
 * the one cameraListener, if set, while recordStatus, autoRecord and tripodConfig keep the last
 * values seen. Every outgoing request helper does nothing unless wrapper is a TcpWrapper, so calls
 * made before connect are dropped.
 */
package app.client;

import android.content.Context;

import com.selrevio.imagetransmission.connection.ConnectionListener;
import com.selrevio.imagetransmission.contract.parser.ParserCallback;
import com.selrevio.imagetransmission.contract.parser.TcpRcParser;
import com.selrevio.imagetransmission.contract.protocol.camera.CameraInfo;
import com.selrevio.imagetransmission.log.Logcat;

import girl.WirelessPort;
import rtsp2.TcpWrapper;
import month.CameraSettings;
import month.TripodConfig;
import month.ThermalTempInfo;

import java.io.InputStream;
import java.io.OutputStream;

public class TunnelRtspClient extends AbstractWirelessClient implements ParserCallback, CameraSettings {

    /**
     * The single forwarding target. addListener and setCameraListener both replace it, release
     * does not clear it, and while it is null each callback only updates local state.
     */
    private CameraSettings cameraListener;
    private TripodConfig tripodConfig;
    private boolean autoRecord = false;
    private int recordStatus = -1;//recording(1) or record(0) or unknown(-1).

    public TunnelRtspClient(Context context, String uri, ConnectionListener connectionListener) {
        super(context, uri, connectionListener);
    }

    private void requestVersion() {
        if (wrapper instanceof TcpWrapper) {
            ((TcpWrapper)wrapper).requestVersion();
        }
    }

    private void requestStream(int type) {
        Logcat.d("TcpClient", "requestStream, type: " + type);
        if (wrapper instanceof TcpWrapper) {
            ((TcpWrapper)wrapper).requestStream(type);
        }
    }

    private void enableAutoRecord() {
        if (wrapper instanceof TcpWrapper) {
            ((TcpWrapper)wrapper).sendAutoRecord(true);
        }
    }

    private void disableAutoRecord() {
        if (wrapper instanceof TcpWrapper) {
            ((TcpWrapper)wrapper).sendAutoRecord(false);
        }
    }

    private void requestRecordStatus() {
        if (wrapper instanceof TcpWrapper) {
            ((TcpWrapper)wrapper).requestRecordStatus();
        }
    }

    private void requestGimbalZoomInfo() {
        if (wrapper instanceof TcpWrapper) {
            ((TcpWrapper)wrapper).requestGimbalZoomInfo();
        }
    }

    private void requestTripodConfig() {
        if (wrapper instanceof TcpWrapper) {
            ((TcpWrapper)wrapper).requestTripodConfig();
        }
    }

    private void requestMode() {
        if (wrapper instanceof TcpWrapper) {
            ((TcpWrapper) wrapper).requestMode();
        }
    }

    @Override
    protected void onServerConnected(InputStream inputStream, OutputStream outputStream) {
        super.onServerConnected(inputStream, outputStream);
        videoParser = new TcpRcParser(context.get());
        // Passing this as CameraSettings routes the parser's camera callbacks through the
        // forwarding methods below.
        videoParser.setCameraSettings(this);
        videoParser.setConnectionBrokenListener(this);
        videoParser.setParserCallback(this);

        Logcat.d("TcpClient", "TcpClient onServerConnected: " + videoParser + ", mCachedSurface: " + cachedSurface);
        if (cachedSurface != null) {
            videoParser.onSurfaceCreate(cachedSurface);
        }
        if (decodeConfigListener != null) {
            videoParser.setDecodeConfigListener(decodeConfigListener);
        }
        if (frameListener != null) {
            videoParser.setFrameListener(frameListener);
        }

        dataStream = new WirelessPort(inputStream, outputStream);
        dataStream.setListener(this);

        wrapper = new TcpWrapper(videoParser, dataStream);
        if (cameraListener != null) setCameraListener(cameraListener);
        if (rcListener != null) {
            // rcListener is reset on each new connection.
            rcListener.reset();
        }

        // The start sequence runs requestRecordStatus now, the three-call batch at 100 ms, then one
        // step every 100 ms up to 500 ms. The order relies only on these offsets, all counted from this
        // call.
        requestRecordStatus();

        postDelayed(() -> {
            requestStream(1);
            enableAutoRecord();
            requestVersion();
        }, 100);

        postDelayed(this::requestGimbalZoomInfo, 200);
        postDelayed(this::requestTripodConfig, 300);
        postDelayed(this::requestMode, 400);
        postDelayed(() -> requestStream(0), 500);
    }

    @Override
    public void onAuthenticated() {
        super.onAuthenticated();
        Logcat.d("TcpClient", "onAuthenticated");
    }

    @Override
    public void release() {
        // Auto record is switched off on the camera before the base release runs. Without a
        // TcpWrapper at that point the request is skipped, but the local flag is still cleared.
        disableAutoRecord();
        autoRecord = false;
        super.release();
    }

    @Override
    public void addListener(CameraSettings listener) {
        setCameraListener(listener);
    }

    @Override
    public void setCameraListener(CameraSettings listener) {
        Logcat.d("TcpClient", "setCameraListener: " + listener);
        this.cameraListener = listener;
    }

    @Override
    public void onConnectionBroken() {
        super.onConnectionBroken();
        // A broken link is treated as not recording, and the listener is told 0 as well.
        recordStatus = 0;
        if (cameraListener != null) cameraListener.onRecordStatus(0);
    }

    @Override
    public void setZoom(float factor) {
        if (cameraListener != null) cameraListener.setZoom(factor);
    }

    @Override
    public void setVideoConfig(TripodConfig tripodConfig) {
        // The cache is updated even when there is no listener to forward to.
        if (cameraListener != null) cameraListener.setVideoConfig(tripodConfig);
        this.tripodConfig = tripodConfig;
    }

    @Override
    public void setBitrate(int bitrate) {
        if (cameraListener != null) cameraListener.setBitrate(bitrate);
    }

    @Override
    public void onRecordStatus(int flag) {
        Logcat.d("TcpClient", "onRecordStatus, record status: " + recordStatus + ", status: " + flag + ", mRecordListener: " + cameraListener);
        // Stored as reported, with no check against the 1, 0 and -1 values named in the field
        // comment.
        recordStatus = flag;
        if (cameraListener != null) {
            cameraListener.onRecordStatus(flag);
        }
    }

    @Override
    public void setDecodeConfig(int flag, boolean success) {
        Logcat.d("TcpClient", "onRecordResult, type: " + flag + ", succeed: " + success);
        // Example: flag 1 with success sets 1, flag 0 with success sets 0, and a failed result
        // leaves recordStatus as it was but is still forwarded.
        if (flag == 1 && success) {// start record succeeded
            recordStatus = 1;
        } else if (flag == 0 && success) {// stop record succeeded
            recordStatus = 0;
        }
        if (cameraListener != null) {
            cameraListener.setDecodeConfig(flag, success);
        } else {
            Logcat.d("TcpClient", "mRecordListener is null");
        }
    }

    @Override
    public void setRecording(boolean autoRecord) {
        Logcat.d("TcpClient", "onBootRecordStatus, autoRecord: " + autoRecord);
        // autoRecord follows the camera's report here, and release later sets it back to false.
        this.autoRecord = autoRecord;
        if (cameraListener != null) cameraListener.setRecording(autoRecord);
    }

    @Override
    public void onCameraInfo(CameraInfo cameraInfo) {
        Logcat.d("TcpClient", "onCameraInfoChanged, info: " + cameraInfo + ", camera listener: " + cameraListener);
        if (cameraListener != null) cameraListener.onCameraInfo(cameraInfo);
    }

    @Override
    public void setVersion(String result) {
        // This and the mode, palette, gain and parser callbacks below are plain relays that keep
        // no local state.
        if (cameraListener != null) cameraListener.setVersion(result);
    }

    @Override
    public void setMode(int result) {
        if (cameraListener != null) cameraListener.setMode(result);
    }

    @Override
    public void setPalette(int result) {
        if (cameraListener != null) cameraListener.setPalette(result);
    }

    @Override
    public void setGain(float result) {
        if (cameraListener != null) cameraListener.setGain(result);
    }

    @Override
    public void setParser(ThermalTempInfo parser) {
        if (cameraListener != null) cameraListener.setParser(parser);
    }

    @Override
    public void onDateTimeRequest() {
        // The camera's request is answered with the local date and time. Before a TcpWrapper exists
        // this does nothing.
        if (wrapper instanceof TcpWrapper) {
            ((TcpWrapper)wrapper).sendDateTime();
        }
    }
}
