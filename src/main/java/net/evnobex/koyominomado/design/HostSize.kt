/*
 * Holds a host's width and height; valid() rejects non-finite values or values outside 1 to 4000.
 */
package net.evnobex.koyominomado.design

data class HostSize(val width: Float, val height: Float) {
    fun valid() = width.isFinite() && height.isFinite() && width in 1f..4000f && height in 1f..4000f
    val label: String get() = "${width.toInt()} × ${height.toInt()} dp"
}
