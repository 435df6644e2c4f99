/*
 * Callback that receives one or more decode formats in a single call.
 */
package com.selrevio.imagetransmission.decoder;

public interface IDecodeConfigListener {
    void onDecodeFormat(DecodeFormat... formats);

}
