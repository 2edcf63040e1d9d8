package net.evnobex.koyominomado.design

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ReplacementSpan
import kotlin.math.ceil

/**
 * Inline text for the renderer's StaticLayouts. Sizes are in the layout's own units, the same
 * design units the renderer's TextPaint uses.
 */
object InlineText {
    /**
     * Joins the parts in order; a part flagged true is kept unbroken, as by [atomic].
     */
    fun phrase(parts: List<Pair<String, Boolean>>): CharSequence = SpannableStringBuilder().apply {
        // A kept part that is empty goes in as plain text, since atomic returns empty text
        // unchanged.
        parts.forEach { (text, keep) -> append(if (keep) atomic(text) else text) }
    }

    /**
     * Joins the values on one line with a blank of gap units between neighbours; the line may
     * still break at a blank.
     */
    fun join(values: List<String>, gap: Float): CharSequence = SpannableStringBuilder().apply {
        // Each gap is a real space under a Gap span. The span sets the width and draws nothing,
        // while the space stays a break opportunity.
        values.forEachIndexed { index, value ->
            if (index > 0) append(" ", Gap(gap), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            append(value)
        }
    }

    /**
     * The text after a square swatch of the marker colour. A non-null outline rings the swatch,
     * for a marker that barely shows on its background.
     */
    fun colorLabel(text: String, marker: Int, outline: Int?): CharSequence = SpannableStringBuilder().apply {
        // A no-break space holds the swatch, so it never parts from the name at a line end.
        append("\u00A0", Marker(marker, outline), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        append(text)
    }

    /**
     * The text as one unbreakable piece: the layout never wraps inside it, so a piece wider than
     * the line overflows (the renderer warns, or shrinks the font when allowed).
     */
    fun atomic(text: String): CharSequence {
        // An empty span is not allowed, and there is nothing to keep together.
        if (text.isEmpty()) return text
        // A ReplacementSpan is measured and drawn as one unit, which is what stops the layout from
        // breaking inside the text.
        return SpannableString(text).apply { setSpan(Unbroken(), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
    }

    // Replacement spans report the font's metrics, so a line holding only the span keeps the
    // height of a text line.
    private class Unbroken : ReplacementSpan() {
        override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
            fm?.let { paint.getFontMetricsInt(it) }
            // Rounded up, so the drawn text never runs past the width reserved for it.
            return ceil(paint.measureText(text, start, end)).toInt()
        }

        override fun draw(canvas: Canvas, text: CharSequence?, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
            // The text is drawn at the baseline with the layout's paint, so it looks as it would
            // without the span. Null text draws nothing.
            canvas.drawText(text ?: return, start, end, x, y.toFloat(), paint)
        }
    }

    private class Gap(private val width: Float) : ReplacementSpan() {
        override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
            fm?.let { paint.getFontMetricsInt(it) }
            // A negative gap gives zero width; 2.4 units gives 3.
            return ceil(width).toInt().coerceAtLeast(0)
        }

        /**
         * Only the gap's width matters; nothing is painted.
         */
        override fun draw(canvas: Canvas, text: CharSequence?, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) = Unit
    }

    // The swatch is 0.8 of the text size, centred on the text's middle, with 0.35 of the size
    // before the name.
    private class Marker(private val color: Int, private val outline: Int?) : ReplacementSpan() {
        override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
            fm?.let { paint.getFontMetricsInt(it) }
            // 0.8 of the size for the swatch plus 0.35 before the name; at text size 20 this
            // reserves 23 units.
            return ceil(paint.textSize * 1.15f).toInt()
        }

        override fun draw(canvas: Canvas, text: CharSequence?, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
            val size = paint.textSize * 0.8f
            // Ascent is negative, so this point lies above the baseline, halfway between ascent
            // and descent.
            val middle = y + (paint.ascent() + paint.descent()) / 2f
            val swatch = RectF(x, middle - size / 2f, x + size, middle + size / 2f)
            // The layout's paint is shared with the text, so its colour and style are put back.
            val ink = paint.color
            val style = paint.style
            val stroke = paint.strokeWidth
            paint.color = color
            paint.style = Paint.Style.FILL
            canvas.drawRoundRect(swatch, size * 0.2f, size * 0.2f, paint)
            if (outline != null) {
                // The same faint ring the renderer draws around low-contrast swatches.
                paint.color = outline
                // The ring uses 110/255 of the outline's own alpha, so an opaque outline is drawn
                // at alpha 110.
                paint.alpha = Color.alpha(outline) * 110 / 255
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = 0.75f
                canvas.drawRoundRect(swatch, size * 0.2f, size * 0.2f, paint)
            }
            // Setting the colour also restores the alpha changed for the ring, since the colour
            // int carries it.
            paint.color = ink
            paint.style = style
            paint.strokeWidth = stroke
        }
    }
}
