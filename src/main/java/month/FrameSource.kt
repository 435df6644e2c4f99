/*
 * Registers a CameraSettings listener and a FrameListener; both parameters accept null.
 */
package month

import com.selrevio.imagetransmission.connection.FrameListener

interface FrameSource {
    fun addListener(listener: CameraSettings?)

    fun addFrameListener(listener: FrameListener?)
}
