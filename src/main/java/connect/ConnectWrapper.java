/*
 * Thin adapter that passes the camera listener on to a DoubleConnectionClient and keeps no state
 * of its own.
 */
package connect;

import app.client.DoubleConnectionClient;

import month.CameraSettings;

/**
 * The camera object of a wireless link: the app's CameraSettings gets the reports of every stream
 * client of the link, those there now and those made later.
 */
public class ConnectWrapper {
    private final DoubleConnectionClient client;

    public ConnectWrapper(DoubleConnectionClient client) {
        this.client = client;
    }

    /**
     * No null check: the listener always goes straight to the client.
     */
    public void setCameraListener(CameraSettings listener) {
        client.setSinkListener(listener);
    }
}
