/*
 * Holds a tripod mode byte plus mutable status flags and byte settings; only mode takes part in
 * the generated equals, hashCode and copy.
 */
package month

data class TripodConfig(val mode: Byte) {
    companion object {}

    var hdrStatus = false
    var logStatus = false
    var recordStatus = false
    var gimbalMotionMode: Byte = 0
    var gimbalInstallDirection: Byte = 0
    var videoOutputMode: Byte = 0
    /**
     * Starts at -1, while every other setting starts at 0 or false.
     */
    var stitchingMode: Byte = -1

    override fun toString(): String {
        return "TripodConfig{" +
                "mode='" + mode +
                ", hdrStatus='" + hdrStatus +
                ", logStatus=" + logStatus +
                ", recordStatus=" + recordStatus +
                ", gimbalMotionMode=" + gimbalMotionMode +
                ", gimbalInstallDirection=" + gimbalInstallDirection +
                ", videoOutputMode=" + videoOutputMode +
                ", stitchingMode=" + stitchingMode +
                '}'
    }


}
