/*
 * Picks which palette colors an element draws and splits a rectangle into one cell per color,
 * keeping solid colors and gradients whole.
 */
package net.evnobex.koyominomado.design

import kotlin.math.ceil
import kotlin.math.sqrt

object PaletteLayout {

    /**
     * 要素が描く色の番号一覧。要素に枠の指定が無ければ元の有効な枠を使い、それも無ければ全色。
     * 単色の色要素は先頭の一つだけ。
     */
    fun indices(
        element: DesignElement,
        source: DesignSource?,
        value: ResolvedValue,
    ): List<Int> {
        val slots = element.slotIds.ifEmpty { source?.activeSlots?.map { it.id } ?: emptyList() }
        val picked = if (slots.isEmpty()) value.colors.indices.toList() else slots.mapNotNull {
            // Slot ids missing from value.slotIds are dropped, so the result can be empty even
            // when slots exist.
            value.slotIds.indexOf(it).takeIf { index -> index >= 0 }
        }
        // A solid color element keeps only the first picked index; a gradient keeps them all.
        return if (element.kind == ElementKind.COLOR && element.shape != Shape.GRADIENT) picked.take(1) else picked
    }

    /**
     * count 個に分けた領域のうち index 番目の枡。並べ方(arrangement)に従い、
     * 色要素とグラデーションは分けずに領域全体を返す。
     */
    fun cell(element: DesignElement, rect: DesignRect, index: Int, count: Int): DesignRect {
        if (element.kind == ElementKind.COLOR || element.shape == Shape.GRADIENT) return rect
        // The grid is near-square: count 5 gives cols 3 and rows 2, so index 4 lands at column 1,
        // row 1.
        val cols = ceil(sqrt(count.toDouble())).toInt()
        val total = count.toFloat()
        val colsF = cols.toFloat()
        val rows = ceil(total / colsF).toInt()
        return when (element.arrangement) {
            Arrangement.WRAP -> {
                val rowsF = rows.toFloat()
                DesignRect(
                    rect.x + index % cols * rect.width / colsF,
                    rect.y + index / cols * rect.height / rowsF,
                    rect.width / colsF,
                    rect.height / rowsF,
                )
            }
            // COLUMN stacks equal-height bands top to bottom; any other arrangement makes
            // equal-width bands left to right.
            Arrangement.COLUMN -> DesignRect(rect.x, rect.y + index * rect.height / total, rect.width, rect.height / total)
            else -> DesignRect(rect.x + index * rect.width / total, rect.y, rect.width / total, rect.height)
        }
    }
}
