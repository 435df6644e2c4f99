package com.selrevio.imagetransmission.connection;

/**
 * Receives link state changes; type is one of the TYPE_ constants.
 */
public interface ConnectionListener {

    /** usb 串口 */
    int TYPE_USB = 0;
    /** aoa, 独享型  */
    int TYPE_AOA = 1;
    /** 图传转 socket的wifi */
    int TYPE_WIRELESS = 2;

    /** 当前连接方式*/
    void onConnected(int type);

    void onDisconnected(int type);

}
