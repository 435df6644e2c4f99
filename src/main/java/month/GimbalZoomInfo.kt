/*
 * Holds gimbal and zoom versions; equality ignores both status fields, which start at 0.
 */
package month

data class GimbalZoomInfo(var gimbalVersion: String, var zoomVersion: String) {
    var gimbalStatus = 0
    var zoomStatus = 0
}
