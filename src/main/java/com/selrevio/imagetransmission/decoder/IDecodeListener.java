package com.selrevio.imagetransmission.decoder;

public interface IDecodeListener {
    /**
     * -1 means no decoder type; HardDecoder reports 0.
     */
    int DECODE_TYPE_UNDEFINED = -1;
    /** 硬解码 */
    int DECODE_TYPE_HARD = 0;
    /** 软解码 */
    int DECODE_TYPE_SOFT = 1;

    /**
     * 解码停止或失败
     *
     * @param type  当前解码器类型
     * @param error 错误码
     */
    void onDecodeFailed(int type, int error);
}
