package net.evnobex.koyominomado.design

/** A frame in relative coordinates. Values outside the unit range are allowed. */
data class RelativeBox(
    val x: Float = 0f,
    val y: Float = 0f,
    val width: Float = 1f,
    val height: Float = 1f,
) {
    /**
     * True only when every value is finite, the size is positive and at most 5, and the origin
     * lies within -4 to 4.
     */
    fun finite(): Boolean =
        listOf(x, y, width, height).all { it.isFinite() } &&
            width > 0f && height > 0f &&
            width <= 5f && height <= 5f &&
            x in -4f..4f && y in -4f..4f
}
