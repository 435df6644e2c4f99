package month

/**
 * Equality, hashCode and toString use only id; the temperature fields below are ignored.
 */
data class ThermalTempInfo(val id: Int) {
    /**
     * 最高温度
     */
    var maxTemp = 0f
    /**
     * 最低温度
     */
    var minTemp = 0f
    /**
     * 最高温度像素位置x坐标
     */
    var pointX = 0
    /**
     * 最高温度像素位置y坐标
     */
    var pointY = 0
    /**
     * the average temp of thermal
     */
    var avgTemp = 0f

    var width = 0
    var height = 0
    var rotation = 0
    var flags = 0
}
