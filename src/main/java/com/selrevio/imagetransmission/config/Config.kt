/*
 * Holds optional camera undistortion parameters, null until assigned, and shows them in toString.
 */
package com.selrevio.imagetransmission.config

import com.selrevio.imagetransmission.contract.protocol.camera.CameraInfo

class Config {
    var cameraUnDistortParameters: CameraInfo.CameraUnDistortParameters? = null
    override fun toString(): String {
        return "Config(cameraUnDistortParameters=$cameraUnDistortParameters)"
    }


}
