package net.evnobex.koyominomado.design

/** Axis-aligned rectangle. */
data class DesignRect(val x: Float, val y: Float, val width: Float, val height: Float) {
    val right: Float get() = x + width
    val bottom: Float get() = y + height

    /** Inset on both sides by the given amounts; negative amounts count as zero. */
    fun inside(horizontal: Float, vertical: Float = horizontal): DesignRect {
        // Clamping here keeps negative insets from growing the rect.
        val dx = horizontal.coerceAtLeast(0f)
        val dy = vertical.coerceAtLeast(0f)
        // Width and height are clamped at zero, so an inset larger than half the size gives an
        // empty rect at the shifted origin, e.g. width 10 inset 8 gives width 0.
        return DesignRect(
            x + dx,
            y + dy,
            (width - dx * 2f).coerceAtLeast(0f),
            (height - dy * 2f).coerceAtLeast(0f),
        )
    }

    /** Map a relative bounding box to an absolute rectangle within itself. */
    fun relative(box: RelativeBox) = DesignRect(
        x + box.x * width,
        y + box.y * height,
        box.width * width,
        box.height * height,
    )

    /**
     * Edges are inclusive, so a point on right or bottom counts as inside.
     */
    fun contains(px: Float, py: Float): Boolean =
        px >= x && py >= y && px <= right && py <= bottom
}
