/*
 * Lays items out left to right in a row. Each item gets its preferred width, but never less than
 * its minimum. If these widths plus the gaps overflow, one shared cap shrinks the widest items.
 * The row is then shifted by the alignment, and each item's box is returned under its id.
 */
package net.evnobex.koyominomado.design

object TextRowLayout {
    fun arrange(
        items: List<TextRowMetrics>,
        width: Float,
        height: Float,
        gap: Float,
        align: Align,
    ): Map<String, TextRowBox> {
        if (items.isEmpty()) return emptyMap()
        // This is the width left for items once the gaps between them are taken out; for example,
        // width 300, gap 10 and three items leave 280.
        val available = (width - gap * (items.size - 1)).coerceAtLeast(0f)
        val preferred = items.map { maxOf(it.minimumWidth, it.preferredWidth) }
        var cap = preferred.max()
        if (preferred.sum() > available) {
            // Binary search for the largest width cap that still fits the available space.
            var low = 0f
            var high = cap
            repeat(32) {
                val candidate = (low + high) / 2f
                // Items never shrink below their minimum. With preferred widths 50, 100 and 200
                // and 280 available, the cap settles near 130.
                val total = items.indices.sumOf { maxOf(items[it].minimumWidth, preferred[it].coerceAtMost(candidate)).toDouble() }.toFloat()
                if (total > available) high = candidate else low = candidate
            }
            cap = low
        }
        val widths = items.indices.map { maxOf(items[it].minimumWidth, preferred[it].coerceAtMost(cap)) }
        val used = widths.sum() + gap * (items.size - 1)
        val start = when (align) {
            Align.START -> 0f
            Align.CENTER -> (width - used) / 2f
            Align.END -> width - used
        }
        // The start is clamped so that a row wider than the space begins at the left edge.
        var x = start.coerceAtLeast(0f)
        return items.mapIndexed { index, item ->
            val box = TextRowBox(x, widths[index])
            x += box.width + gap
            item.id to box
        }.toMap()
    }
}
