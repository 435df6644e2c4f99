/*
 * Sends RTSP requests through an RtspWrapper built on the connection's streams and moves the
 * session forward from the RtspSessionListener callbacks that wrapper delivers. Nothing is sent
 * until onAuthenticated sets authenticated; from then on the delayed message 200 resends OPTIONS
 * each second until onOptions removes it. A 401 stores the server's digest challenge, after which
 * authorize adds a fresh Authorization header to OPTIONS, DESCRIBE, SETUP and PLAY. onFailed
 * resends or restarts from OPTIONS, and release clears the session state so a new connection
 * starts over.
 */
package app.client;

import android.content.Context;
import android.os.Message;
import android.text.TextUtils;

import com.selrevio.imagetransmission.connection.ConnectionListener;
import com.selrevio.imagetransmission.contract.parser.RtspParser;
import com.selrevio.imagetransmission.contract.protocol.rtsp.RtspConstants;
import com.selrevio.imagetransmission.decoder.VideoDecoder;
import com.selrevio.imagetransmission.log.Logcat;

import girl.WirelessPort;
import rtsp.DigestAuthorization;
import rtsp.RtspHead;
import rtsp.RtspRequest;
import rtsp.RtspResponse;
import rtsp.SdpInfo;
import rtsp2.RtspWrapper;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Runs one RTSP session over the wireless port: OPTIONS every second until onOptions, then
 * DESCRIBE, then SETUP from the SDP callback, then PLAY once onSetup delivers the session id.
 */
public class DirectRtspClient extends AbstractWirelessClient implements RtspSessionListener {

    /**
     * Read only by SETUP. A 461 reply to DESCRIBE swaps it between the TCP and UDP forms, and
     * because DESCRIBE itself does not carry it, the change takes effect on the next SETUP.
     */
    private String transport = "RTP/AVP/TCP;unicast;interleaved=0-1";
    /**
     * Gate for sendOptions; set by onAuthenticated and cleared by release.
     */
    private boolean authenticated = false;
    /**
     * Serves only as a flag: once handleUnauthorized makes it non-empty, authorize adds a header
     * built anew for each request rather than this stored value.
     */
    private String authorization;
    /**
     * Raw WWW-Authenticate value from the last handled 401; release keeps it, unlike
     * authorization.
     */
    private String challenge;
    private String trackName;
    /**
     * Set by onSetup and cleared by release; the PLAY and PAUSE retries and releaseParser skip
     * their request while it is null.
     */
    private String sessionId;

    public DirectRtspClient(Context context, String address, ConnectionListener connectionListener) {
        super(context, address, connectionListener);
    }

    private String rtspVersion() {
        return RtspConstants.RTSP_VERSION;
    }

    private void sendOptions() {
        Logcat.d("RtspClient", "sendOptions, mAuthenticated: " + authenticated);
        // Returning here also skips the reschedule below, so no OPTIONS loop runs before
        // onAuthenticated.
        if (!authenticated) return;
        RtspRequest request = new RtspRequest("OPTIONS", getUrl());
        request.setVersion(rtspVersion());
        Logcat.d("RtspClient", "sendOptions, mAuthorization: " + authorization);
        authorize(request);
        sendRequest(request);
        // message 200 sends OPTIONS again, see onMessage
        sendDelayedMessage(200, 1000);
    }

    private void sendDescribe() {
        RtspRequest request = new RtspRequest("DESCRIBE", getUrl());
        request.setVersion(rtspVersion());
        Logcat.d("RtspClient", "sendDescribe, mAuthorization: " + authorization);
        authorize(request);
        request.addHeader("User-Agent", "JLight rtsp player 1.0");
        request.addHeader("Accept", "application/sdp");
        sendRequest(request);
    }

    private void sendSetup(String trackInfo) {
        Logcat.d("RtspClient", "trackInfo:" + trackInfo);
        // When the track starts with the host, the host and the one separator character after it
        // are cut off. For example, host "H" and track "H/trackID=0" give "trackID=0". An empty
        // track, or one equal to the host, gives the host followed by a bare separator.
        if (trackInfo.startsWith(getUrl())) {
            trackName = trackInfo.substring(Math.min(trackInfo.length(), getUrl().length() + 1));
        } else {
            trackName = trackInfo;
        }
        RtspRequest request = new RtspRequest("SETUP", (getUrl() + File.separator + trackName).trim());
        request.setVersion(rtspVersion());
        request.addHeader("User-Agent", "JLight rtsp player 1.0");
        request.addHeader("Transport", transport);
        authorize(request);
        sendRequest(request);
    }

    private void sendPlay(String sessionId) {
        RtspRequest request = new RtspRequest("PLAY", getUrl());
        request.setVersion(rtspVersion());
        request.addHeader("Session", sessionId);
        request.addHeader("Range", "npt=0-");
        request.addHeader("User-Agent", "JLight rtsp player 1.0");
        authorize(request);
        sendRequest(request);
    }

    /**
     * PAUSE and TEARDOWN are built without authorize, so they never carry an Authorization header.
     */
    private void sendPause(String sessionId) {
        RtspRequest request = new RtspRequest("PAUSE", getUrl());
        request.setVersion(rtspVersion());
        request.addHeader("Session", sessionId);
        sendRequest(request);
    }

    private void sendTeardown() {
        RtspRequest request = new RtspRequest("TEARDOWN", getUrl());
        request.setVersion(rtspVersion());
        sendRequest(request);
    }

    private void sendRequest(RtspRequest request) {
        Logcat.d("RtspClient", "sendRequest sendRequest: " + request);
        // After the log line, a request is dropped whenever wrapper is not an RtspWrapper,
        // including while it is still null.
        if (wrapper instanceof RtspWrapper) {
            ((RtspWrapper)wrapper).sendRequest(request);
        }
    }

    /**
     * Digest answers depend on the method, so each request gets its own answer to the challenge.
     */
    private void authorize(RtspRequest request) {
        // Until a 401 has been handled, authorization is empty and requests go out with no header.
        if (!TextUtils.isEmpty(authorization)) {
            request.addHeader("Authorization", DigestAuthorization.buildDigest(getUser(), getPassword(), challenge,
                    request.getMethod(), getUrl()));
        }
    }

    /**
     * Only the first WWW-Authenticate header is used. With none, challenge and authorization stay
     * as they were, so the retry from onFailed carries the same headers as before. method is the
     * method of the request that failed.
     */
    private void handleUnauthorized(RtspResponse response, String method) {
        if (response == null) return;
        List<RtspHead.Node> list = response.getHeaders().getNodes();
        Logcat.d("RtspClient", "list: " + list);
        for (RtspHead.Node node : list) {
            if ("WWW-Authenticate".equals(node.getName())) {
                String value = node.getValue();
                challenge = value;
                authorization = DigestAuthorization.buildDigest(getUser(), getPassword(), value, method, getUrl());
                Logcat.d("RtspClient", "createAuthorization, mAuthorization: " + authorization);
                break;
            }
        }
    }

    @Override
    public void onAuthenticated() {
        super.onAuthenticated();
        // With a wrapper already in place, the loop starts through message 200 after 2 s.
        // Otherwise a task sets the flag after 2 s and calls sendOptions directly. That call
        // reschedules message 200 even if the request is dropped for lack of a wrapper, so polling
        // continues until onServerConnected supplies one.
        if (wrapper != null) {
            authenticated = true;
            sendDelayedMessage(200, 2000);
        } else {
            postDelayed(() -> {
                authenticated = true;
                sendOptions();
            }, 2000);
        }
    }

    @Override
    protected void onServerConnected(InputStream inputStream, OutputStream outputStream) {
        super.onServerConnected(inputStream, outputStream);

        // The parser is created and given the cached surface and listeners before the RtspWrapper,
        // which takes it as its parser.
        videoParser = new RtspParser(context.get());
        videoParser.setConnectionBrokenListener(this);

        Logcat.d("RtspClient", "onServerConnected, mRtspParser initialized: " + videoParser + ", mCachedSurface: " + cachedSurface);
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

        RtspWrapper rtspWrapper = new RtspWrapper(videoParser, dataStream);
        wrapper = rtspWrapper;
        rtspWrapper.setListener(this);

        // This sends only if onAuthenticated already ran; otherwise the first OPTIONS comes from
        // the onAuthenticated path.
        sendOptions();
    }

    @Override
    public void release() {
        // transport and challenge are not reset, so a following session begins with the last
        // transport chosen, and without an Authorization header until another 401.
        super.release();
        trackName = null;
        sessionId = null;
        authenticated = false;
        authorization = null;
    }

    @Override
    public void onOptions() {
        Logcat.d("RtspClient", "onOptions..");
        // Stopping message 200 ends the polling, so DESCRIBE goes out once here; any further
        // DESCRIBE comes only from onFailed.
        removeMessages(200);
        sendDescribe();
    }

    @Override
    public void onPlay() {}

    @Override
    public void onDescribe(SdpInfo info) {
        Logcat.d("RtspClient", "onDescribe, sdpInfo: " + info);
        if (info != null) {
            SdpInfo.RtpMap rtpMap = info.getRtpMap();
            if (rtpMap != null) {
                // onMime gets H.265 only for an H265 mime. Any other mime, or a missing rtpmap,
                // gets H.264.
                if ("H265".equals(rtpMap.getMime())) {
                    videoParser.onMime(VideoDecoder.ENCODE_MIME_H265, rtpMap.getPayloadType());
                } else {
                    videoParser.onMime(VideoDecoder.ENCODE_MIME_H264, rtpMap.getPayloadType());
                }
            } else {
                Logcat.w("RtspClient", "not found decode mime, use default");
                videoParser.onMime(VideoDecoder.ENCODE_MIME_H264, SdpInfo.RtpMap.defaultPayloadType);
            }
            if (TextUtils.isEmpty(info.getVideoTrack())) {
                sendSetup("");
            } else {
                sendSetup(info.getVideoTrack());
            }
        } else {
            // Without SDP, the session is torn down and the OPTIONS loop restarted, which comes
            // back here by way of onOptions and DESCRIBE.
            sendTeardown();
            sendOptions();
        }
    }

    @Override
    public void onPause() {}

    @Override
    public void onSetup(String sessionId) {
        Logcat.d("RtspClient", "sessionId: " + sessionId);
        // Kept for the PLAY and PAUSE retries in onFailed and for the PAUSE in releaseParser.
        this.sessionId = sessionId;
        sendPlay(sessionId);
    }

    @Override
    public void onTeardown() {}

    @Override
    public void onFailed(int statusCode, String method, RtspResponse response) {
        Logcat.d("RtspClient", "onFailed, code: " + statusCode + ", method: " + method + ", response: " + response);
        switch (method) {
            case "OPTIONS":
                // The challenge is stored first, so the OPTIONS resent below carries an
                // Authorization header.
                if (statusCode == 401) {
                    handleUnauthorized(response, method);
                }
                // falls through: OPTIONS is sent again
            case "SETUP":
                // A SETUP failure restarts from OPTIONS, whose success leads back through DESCRIBE
                // to a new SETUP.
                sendOptions();
                break;
            case "DESCRIBE":
                if (statusCode == 401) {
                    handleUnauthorized(response, method);
                } else if (statusCode == 461) {
                    // Example: a 461 while the TCP form is in use switches to UDP, a second 461
                    // switches back to TCP, and DESCRIBE is resent each time.
                    if (TextUtils.equals(transport, "RTP/AVP/TCP;unicast;interleaved=0-1")) {
                        transport = "RTP/AVP/UDP;unicast;interleaved=0-1";
                    } else {
                        transport = "RTP/AVP/TCP;unicast;interleaved=0-1";
                    }
                } else {
                    // any other refusal would come back the same, so DESCRIBE is not resent
                    break;
                }
                sendDescribe();
                break;
            case "PLAY":
                // PLAY is resent on each failure, with no count kept, as long as a session id
                // exists.
                if (sessionId != null) {
                    sendPlay(sessionId);
                }
                break;
            case "PAUSE":
                if (sessionId != null) {
                    sendPause(sessionId);
                }
                break;
            case "TEARDOWN":
                // A failed TEARDOWN is sent again the same way.
                sendTeardown();
                break;
        }
    }

    @Override
    protected void releaseParser() {
        // PAUSE, once there is a session, goes out 50 ms before TEARDOWN on the calling thread. An
        // interrupt ends the wait early and is only printed, and the interrupt flag is not restored.
        if (sessionId != null) {
            sendPause(sessionId);
        }
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        sendTeardown();
        // Runs after PAUSE and TEARDOWN have been handed to the wrapper.
        super.releaseParser();
    }

    @Override
    protected void onMessage(Message message) {
        super.onMessage(message);
        // sendOptions schedules message 200 again each time, so this keeps the loop running until
        // removeMessages(200) is called.
        if (message.what == 200) {
            sendOptions();
        }
    }
}
