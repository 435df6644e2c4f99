/*
 * Callbacks for one RTSP session's answers. Each method matches an RTSP request name, and onFailed
 * gets the status code, the request method and the whole response.
 */
package app.client;

import rtsp.RtspResponse;
import rtsp.SdpInfo;

/**
 * RTSP session events from RtspWrapper: a 200 answer to each request, with the SDP of DESCRIBE
 * and the session id of SETUP, and onFailed for any other status.
 */
public interface RtspSessionListener {

    void onOptions();

    void onPlay();

    void onDescribe(SdpInfo info);

    void onPause();

    void onSetup(String sessionId);

    void onTeardown();

    void onFailed(int statusCode, String method, RtspResponse response);
}
