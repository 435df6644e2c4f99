/*
 * Single-method callback; an implementation has to handle a null frame as well.
 */
package com.selrevio.imagetransmission.connection;

/**
 * Gets each video frame as Annex-B bytes. The dispatcher also passes null when no frame is ready.
 */
public interface FrameListener {
    void onFrame(byte[] frame);
}
