/*
 * Splits glyphs into vertical columns no taller than the extent. Newline glyphs force a column
 * break. Breaks move back so that no column ends with a noEnd character or starts with a noStart
 * one.
 */
package net.evnobex.koyominomado.design

object VerticalTextLayout {
    private const val noStart = "、。，．）)]｝〕〉》」』】〙〗〟’”！？!?：；ァィゥェォッャュョヮヵヶぁぃぅぇぉっゃゅょゎゕゖー々〻ゝゞヽヾ"
    private const val noEnd = "（([｛〔〈《「『【〘〖〝‘“"

    fun canStart(text: String): Boolean = text.firstOrNull()?.let { it !in noStart } ?: true

    fun canEnd(text: String): Boolean = text.lastOrNull()?.let { it !in noEnd } ?: true

    fun columns(glyphs: List<VerticalGlyph>, extent: Float, gap: Float): List<List<VerticalGlyph>> {
        if (glyphs.isEmpty()) return emptyList()
        val result = mutableListOf<List<VerticalGlyph>>()
        var index = 0
        while (index < glyphs.size) {
            // A newline that is not consumed as the end of the previous column stands for a blank
            // column.
            if (glyphs[index].text == "\n") {
                result.add(emptyList())
                index++
                continue
            }
            var end = index
            var height = 0f
            while (end < glyphs.size && glyphs[end].text != "\n") {
                val advance = glyphs[end].advance + if (end > index) gap else 0f
                // The first glyph is always taken, even when it is taller than the extent; the
                // 0.001 slack absorbs float rounding.
                if (end > index && height + advance > extent + 0.001f) break
                height += advance
                end++
                if (height > extent) break
            }
            // Move the break back so no column ends or starts with a forbidden character.
            if (end < glyphs.size && glyphs[end].text != "\n") {
                // The loop stops at one glyph, so every column is non-empty and index always
                // advances.
                while (end > index + 1 && (!canEnd(glyphs[end - 1].text) || !canStart(glyphs[end].text))) end--
            }
            result += glyphs.subList(index, end).toList()
            index = if (end < glyphs.size && glyphs[end].text == "\n") end + 1 else end
        }
        return result
    }
}
