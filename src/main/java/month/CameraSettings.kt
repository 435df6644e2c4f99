/*
 * Callbacks for camera reports, one method per kind of report with its decoded value;
 * setCameraListener takes another CameraSettings, so one implementation can pass each call on to
 * the next.
 */
package month

import com.selrevio.imagetransmission.contract.protocol.camera.CameraInfo

/**
 * The camera's reports, as the TCP camera link sends them. The link passes each one on to the
 * listener given by setCameraListener.
 */
interface CameraSettings {
    fun setCameraListener(listener: CameraSettings?)

    fun onRecordStatus(flag: Int)

    /** Result of a record command: flag 1 start, 0 stop. */
    fun setDecodeConfig(flag: Int, success: Boolean)

    fun setRecording(autoRecord: Boolean)

    fun onCameraInfo(cameraInfo: CameraInfo)

    fun setVersion(result: String)

    fun setMode(result: Int)

    fun setPalette(result: Int)

    fun setGain(result: Float)

    fun setParser(parser: ThermalTempInfo)

    fun setZoom(factor: Float)

    fun setVideoConfig(tripodConfig: TripodConfig)

    fun setBitrate(bitrate: Int)
}
