package app.client;

import rtsp.RtspResponse;
import rtsp.SdpInfo;

/**
 * RTSP session events from RtspWrapper, named after the RC events they stand in for: OPTIONS
 * answered (onRcConnected), DESCRIBE (onRcMessage), SETUP session id (onRcError), PLAY
 * (onRcDisconnected), PAUSE (onRcUpdate), TEARDOWN (onRcReset), and any other status (onRcCommand).
 */
public interface RCEventListener {

    void onRcConnected();

    void onRcDisconnected();

    void onRcMessage(SdpInfo info);

    void onRcUpdate();

    void onRcError(String sessionId);

    void onRcReset();

    void onRcCommand(int statusCode, String method, RtspResponse response);
}
