/*
 * Draws text in vertical Japanese columns on a Canvas, reading right to left. draw asks layout for
 * glyph columns and can shrink the font step by step until they fit. It then paints each glyph
 * centered in its column: Latin runs and some punctuation are turned sideways, and short digit
 * runs are set upright. layout splits the text into grapheme tokens, groups ASCII letters and
 * digits, gives each glyph an advance and hands the glyphs to VerticalTextLayout.columns. It also
 * works out how many columns fit the width. preferredWidth reuses layout and turns the column
 * count into a width.
 */
package net.evnobex.koyominomado.design

import android.graphics.Canvas
import android.graphics.RectF
import android.icu.text.BreakIterator
import android.text.TextPaint
import java.util.Locale
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

internal object VerticalTextRenderer {
    /**
     * visible is false only when the rect has no area. truncated is true when columns beyond
     * capacity were dropped or the rect is narrower or shorter than one line width.
     */
    data class Result(val visible: Boolean, val truncated: Boolean)

    /**
     * paintAt supplies a paint for a font size and is called again for each size tried while
     * shrinking.
     */
    fun draw(canvas: Canvas, text: String, rect: RectF, element: DesignElement, paintAt: (Float) -> TextPaint): Result {
        var fontSize = element.fontSize
        var paint = paintAt(fontSize)
        var layout = layout(text, rect, element, paint)
        /**
         * With shrink on, the size drops by 1 and is clamped to minFont, then the text is laid out
         * again. Example: fontSize 20 and minFont 12 allow at most 8 retries (19 down to 12). A
         * start size at or below minFont never shrinks.
         */
        while (element.shrink && (!layout.fits || layout.columns.size > layout.capacity) && fontSize > element.minFont) {
            fontSize = max(element.minFont, fontSize - 1f)
            paint = paintAt(fontSize)
            layout = layout(text, rect, element, paint)
        }
        /**
         * This check runs after the shrink loop and returns before the canvas is touched.
         */
        if (rect.width() <= 0f || rect.height() <= 0f) return Result(false, true)

        /**
         * Glyphs drawn upright use the OpenType vertical alternates ('vert', 'vrt2') with a
         * Japanese locale. Letter spacing is zeroed because layout.gap already spaces glyphs.
         */
        val cjk = TextPaint(paint).apply {
            fontFeatureSettings = "'vert' 1, 'vrt2' 1"
            textLocale = Locale.JAPAN
            letterSpacing = 0f
        }
        /**
         * Sideways and combined-digit glyphs get no vertical features, so they keep their
         * horizontal shapes before any rotation.
         */
        val sideways = TextPaint(paint).apply { letterSpacing = 0f }
        val truncated = !layout.fits || layout.columns.size > layout.capacity
        val columns = layout.columns.take(layout.capacity)
        val lineWidth = paint.textSize
        val pitch = lineWidth * element.lineSpacing
        /**
         * Example: textSize 20, lineSpacing 1.5 and 3 columns give pitch 30 and textWidth 20 +
         * 2·30 = 80.
         */
        val textWidth = lineWidth + pitch * (columns.size - 1).coerceAtLeast(0)
        val left = when (element.align) {
            Align.START -> rect.left
            Align.CENTER -> rect.centerX() - textWidth / 2f
            Align.END -> rect.right - textWidth
        }

        canvas.save()
        canvas.clipRect(rect)
        columns.forEachIndexed { columnIndex, column ->
            val columnHeight = column.sumOf { it.advance.toDouble() }.toFloat() +
                (column.size - 1).coerceAtLeast(0) * layout.gap
            // 1: 中央寄せ、2: 下寄せ、それ以外: 上寄せ
            var y = rect.top + when (element.verticalAlign) {
                1 -> (rect.height() - columnHeight).coerceAtLeast(0f) / 2f
                2 -> (rect.height() - columnHeight).coerceAtLeast(0f)
                else -> 0f
            }
            // Column 0 is the rightmost. With left 0 and the numbers above, the column centers are
            // x = 70, 40 and 10.
            val x = left + textWidth - lineWidth / 2f - pitch * columnIndex
            column.forEach { glyph ->
                canvas.save()
                // The origin moves to the center of the glyph's advance slot, so the rotation and
                // scaling below happen about that center.
                canvas.translate(x, y + glyph.advance / 2f)
                val renderPaint = if (glyph.sideways || glyph.combinedDigits) sideways else cjk
                // Canvas rotation is clockwise for positive degrees, so sideways text reads top to
                // bottom.
                if (glyph.sideways) canvas.rotate(90f)
                if (glyph.combinedDigits) {
                    val width = renderPaint.measureText(glyph.text)
                    // Upright digit pairs wider than the column are squeezed horizontally to
                    // lineWidth. Narrower ones are left at natural size.
                    if (width > lineWidth) canvas.scale(lineWidth / width, 1f)
                }
                // Subtracting half the measured width centers the text horizontally. Because
                // ascent is negative, −(ascent+descent)/2 puts the glyph's vertical middle on the
                // origin.
                canvas.drawText(
                    glyph.text,
                    -renderPaint.measureText(glyph.text) / 2f,
                    -(renderPaint.ascent() + renderPaint.descent()) / 2f,
                    renderPaint,
                )
                canvas.restore()
                // Each glyph moves y down by its own advance plus the common letter gap.
                y += glyph.advance + layout.gap
            }
        }
        canvas.restore()
        return Result(true, truncated)
    }

    /**
     * A rect wide enough for maxLines columns (100 when maxLines is 0) is laid out so that width
     * does not limit the count. The column count is clamped to 1..maxLines. Example: textSize 20,
     * lineSpacing 1.5 and 3 columns give 20 + 2·20·1.5 = 80, the same as textWidth in draw.
     */
    fun preferredWidth(text: String, height: Float, e: DesignElement, paint: TextPaint): Float =
        paint.textSize + (layout(text, RectF(0f, 0f, paint.textSize * (1 + (if (e.maxLines == 0) 100 else e.maxLines) * e.lineSpacing), height), e, paint).columns.size.coerceIn(1, if (e.maxLines == 0) Int.MAX_VALUE else e.maxLines) - 1) * paint.textSize * e.lineSpacing

    /**
     * capacity is how many columns the width and maxLines allow. gap is the spacing between glyphs
     * in a column.
     */
    private data class Layout(val columns: List<List<VerticalGlyph>>, val capacity: Int, val gap: Float, val fits: Boolean)

    private fun layout(text: String, rect: RectF, e: DesignElement, paint: TextPaint): Layout {
        val lineWidth = paint.textSize
        val gap = lineWidth * e.letterSpacing
        /**
         * Example: width 80, lineWidth 20, lineSpacing 1.5 gives floor(60/30)+1 = 3 columns. A
         * width below one line makes the floor negative, so the result is raised to 1.
         */
        val capacity = min(if (e.maxLines == 0) Int.MAX_VALUE else e.maxLines, (floor((rect.width() - lineWidth) / (e.lineSpacing * lineWidth)).toInt() + 1).coerceAtLeast(1))
        /**
         * CRLF and lone CR both become a single "\n" token, so one line break yields one newline
         * glyph.
         */
        val normalized = text.replace("\r\n", "\n").replace('\r', '\n')
        /**
         * Character breaks follow grapheme clusters, so combining sequences stay one token and the
         * regex below only sees single-code-unit ASCII tokens as letters or digits.
         */
        val iterator = BreakIterator.getCharacterInstance(Locale.JAPAN)
        iterator.setText(normalized)
        val tokens = mutableListOf<String>()
        var from = iterator.first()
        var to = iterator.next()
        while (to != BreakIterator.DONE) {
            tokens += normalized.substring(from, to)
            from = to
            to = iterator.next()
        }
        val glyphs = mutableListOf<VerticalGlyph>()
        val horizontal = Regex("[A-Za-z0-9]")
        var index = 0
        while (index < tokens.size) {
            val token = tokens[index]
            when {
                token == "\n" -> glyphs += VerticalGlyph("\n", 0f)
                // A run continues while tokens stay ASCII alphanumeric and keep the same
                // digit-ness. Example: "ab12" yields the groups "ab" and "12".
                horizontal.matches(token) -> {
                    val digit = token[0].isDigit()
                    val start = index
                    index++
                    while (index < tokens.size && horizontal.matches(tokens[index]) && tokens[index][0].isDigit() == digit) index++
                    val group = tokens.subList(start, index).joinToString("")
                    // A digit run of at most two characters with tateChuYoko set becomes one
                    // upright glyph one line tall, for example "12". Longer runs fall through and
                    // are set sideways.
                    if (digit && group.length <= 2 && e.tateChuYoko) {
                        glyphs += VerticalGlyph(group, lineWidth, combinedDigits = true)
                    } else {
                        // 列の高さに収まる長さごとに区切り、横倒しで並べる。
                        var segment = ""
                        // A segment is flushed before the character that would make it wider than
                        // the rect height. A single character wider than the height still forms
                        // its own segment.
                        group.forEach { character ->
                            if (segment.isNotEmpty() && paint.measureText(segment + character) > rect.height()) {
                                glyphs += VerticalGlyph(segment, max(lineWidth, paint.measureText(segment)), sideways = true)
                                segment = ""
                            }
                            segment += character
                        }
                        if (segment.isNotEmpty()) glyphs += VerticalGlyph(segment, max(lineWidth, paint.measureText(segment)), sideways = true)
                    }
                    // index already points past the run, so the index++ at the bottom of the loop
                    // is skipped.
                    continue
                }
                else -> {
                    // ASCII brackets are swapped for full-width forms, which the cjk paint draws
                    // with its vertical features.
                    val drawn = when (token) {
                        "(" -> "（"
                        ")" -> "）"
                        "[" -> "［"
                        "]" -> "］"
                        else -> token
                    }
                    // These dashes, ellipses and slashes are drawn sideways, with an advance of
                    // one line width like upright glyphs.
                    val sideways = token in listOf("…", "‥", "—", "―", "–", "−", "-", "/", "\\")
                    glyphs += VerticalGlyph(drawn, lineWidth, sideways = sideways)
                }
            }
            index++
        }
        /**
         * Columns are at least one line width tall, so even a very short rect takes one glyph per
         * column.
         */
        return Layout(
            VerticalTextLayout.columns(glyphs, max(lineWidth, rect.height()), gap),
            capacity,
            gap,
            rect.width() >= lineWidth && rect.height() >= lineWidth,
        )
    }
}
