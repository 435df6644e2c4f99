/*
 * Callbacks that deliver 2.4G and 5.8G link parameters, device versions and a decode
 * configuration.
 */
package com.selrevio.imagetransmission.contract.protocol;

import com.selrevio.imagetransmission.decoder.DecodeConfig;

public interface IRCProtocolListener {

    void onParam24G(Param24G param24G);

    void onParam58G(Param58G param58G);

    void onDeviceInfo(DeviceInfo deviceInfo);

    void onDecodeConfig(DecodeConfig config);
}
