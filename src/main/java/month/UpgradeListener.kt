package month

/**
 * No callback has a default body, so implementers must handle all three.
 */
open interface UpgradeListener {
    /**
     * @param status
     */
    fun onStatusChanged(status: Int)

    /**
     * @param status
     * @param block
     * @param protocolVer
     */
    fun onBlockStatus(status: Int, block: Long, protocolVer: Int)

    /**
     * 升级进度
     *
     * @param status
     * @param upgradeProgress
     */
    fun onUpgradeProgress(status: Int, upgradeProgress: Int)

}
