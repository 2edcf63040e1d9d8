/*
 * Works out what a reader actually sees in a resolved design, and which sources each piece of text
 * comes from. readingOrder filters the visible elements and sorts them. explanations, displayed
 * and supplemental all follow that order. explanations keeps one entry per source, or one per
 * colour slot, and supplemental uses covered to drop displayed text those entries already hold.
 * The second displayed overload walks a panel's layout tree instead of a flat list, passing the
 * night flag from each node down to its children.
 */
package net.evnobex.koyominomado.design

import java.time.Instant
import java.time.LocalDate
import java.util.Locale

import net.evnobex.koyominomado.data.Lighting
import net.evnobex.koyominomado.data.SeasonCalendar
import net.evnobex.koyominomado.data.japanZone

object DesignDetails {
    /**
     * Keeps an element only if it is visible, hidden in neither way, has opacity above zero, does
     * not have a slot list of exactly "none", and matches the time of day. The survivors are
     * sorted by readingY, then by bounds.x.
     */
    fun readingOrder(elements: List<ReadingElement>): List<ReadingElement> =
        elements.filter { element ->
            val e = element.element
            // Kotlin's == is left-associative, so this compares (whenVisible == NIGHT) with the
            // night flag. A NIGHT element shows only at night, and any other value except ALWAYS
            // shows only by day.
            e.visible && !e.quickHidden && !e.layoutHidden && e.opacity > 0 && e.slotIds != listOf("none") && (
                e.whenVisible == Visibility.ALWAYS ||
                    e.whenVisible == Visibility.NIGHT == element.night
            )
        }.sortedWith(compareBy<ReadingElement> { it.readingY }.thenBy { it.bounds.x })

    /**
     * putIfAbsent means the first element in reading order that refers to an id decides its entry,
     * and later references are ignored. Items with no paragraphs are never stored.
     */
    private fun addExplanation(
        map: LinkedHashMap<String, ExplainedContent>,
        id: String,
        source: DesignSource,
        value: ResolvedValue,
    ) {
        val item = ExplainedContent(
            key = id,
            sourceId = source.id,
            label = if (source.kind == SourceKind.MOTIF || source.kind == SourceKind.BLOOM) "絵" else if (source.kind == SourceKind.PALETTE) "色" else source.kind.label,
            value = value,
        )
        if (item.paragraphs.isNotEmpty()) map.putIfAbsent(id, item)
    }

    // 要素が参照するソースとスロット。TEXT の tokens は sourceId を持つものだけを返す。
    private fun references(e: DesignElement): List<Pair<String, List<String>>> =
        if (e.kind == ElementKind.TEXT && e.tokens.isNotEmpty()) {
            // A blank slotId gives an empty slot list, which callers treat as "all slots".
            e.tokens.filter { it.sourceId.isNotBlank() }.map { it.sourceId to listOfNotNull(it.slotId.takeIf(String::isNotBlank)) }
        } else listOf(e.sourceId to e.slotIds)

    fun explanations(resolved: ResolvedDesign, elements: List<ReadingElement>): List<ExplainedContent> {
        val map = LinkedHashMap<String, ExplainedContent>()
        // Each visible element may contribute several references, for example one per source token
        // in a text element.
        for (element in readingOrder(elements)) for ((sourceId, slots) in references(element.element)) {
            val source = resolved.design.source(sourceId) ?: continue
            val value = resolved.values[sourceId] ?: continue
            // Colour values give one entry per colour. PALETTE and COLOR elements choose their
            // indices through PaletteLayout. Other elements take the indices whose slot id is in
            // their slots, or every index when the slot list is empty.
            if (value.colors.isNotEmpty()) {
                (if (element.element.kind in listOf(ElementKind.PALETTE, ElementKind.COLOR)) PaletteLayout.indices(element.element, source, value)
                else value.colors.indices.filter { slots.isEmpty() || value.slotIds.getOrNull(it) in slots }).forEach { index ->
                    val slot = value.slotIds.getOrNull(index) ?: index.toString()
                    val name = value.colorNames.getOrNull(index).orEmpty()
                    val reading = value.colorReadings.getOrNull(index).orEmpty()
                    val description = value.colorDescriptions.getOrNull(index).orEmpty()
                    // The copy narrows every colour list to this one colour. Masking with 0xFFFFFF
                    // drops the alpha byte, so the Int 0xFF336699 formats as "#336699".
                    addExplanation(map, "$sourceId:$slot", source, value.copy(fields = mapOf(Field.TITLE to name, Field.READING to reading, Field.DESCRIPTION to description, Field.HEX to "#%06X".format(Locale.ROOT, value.colors[index].toLong() and 0xFFFFFF)), colors = listOf(value.colors[index]), colorNames = listOf(name), colorReadings = listOf(reading), colorDescriptions = listOf(description), slotIds = listOf(slot)))
                }
            } else {
                // For CUSTOM sources, the source label replaces any resolved TITLE field.
                val shown = if (source.kind == SourceKind.CUSTOM) value.copy(fields = value.fields + (Field.TITLE to source.label)) else value
                addExplanation(map, sourceId, source, shown)
            }
        }
        // Insertion order keeps the entries in the reading order of their first reference.
        return map.values.toList()
    }

    // 読み順に並べた各要素が表示する文字列と、その参照ソース。
    fun displayed(resolved: ResolvedDesign, elements: List<ReadingElement>): List<DisplayedContent> {
        val result = mutableListOf<DisplayedContent>()
        for (element in readingOrder(elements)) {
            val e = element.element
            val rendered = if (e.kind == ElementKind.TEXT) {
                DesignContentResolver.fields(e, resolved).joinToString("\n") { it.second }
            } else if (e.kind == ElementKind.PALETTE || e.kind == ElementKind.COLOR) {
                // Colour names are joined with "・". Indices beyond colorNames are skipped.
                resolved.values[e.sourceId]?.let { value -> PaletteLayout.indices(e, resolved.design.source(e.sourceId), value).mapNotNull { value.colorNames.getOrNull(it) }.joinToString("・") }.orEmpty()
            } else if (e.kind.isArt) {
                resolved.values[e.sourceId]?.fields?.get(Field.TITLE).orEmpty()
            } else ""
            if (rendered.isBlank()) continue
            // Only source ids are kept here, and blank ids are dropped.
            val refs = references(e).map { it.first }.filter(String::isNotBlank).toSet()
            result += DisplayedContent(e.name, rendered, refs)
        }
        return result
    }

    // 説明に既に含まれる語を除いた表示中の文字列。同じ参照と文字列の組は一度だけ返す。
    fun supplemental(
        resolved: ResolvedDesign,
        elements: List<ReadingElement>,
        explanations: List<ExplainedContent> = explanations(resolved, elements),
    ): List<DisplayedContent> {
        // Only these fields of an explanation count when deciding whether displayed text is
        // already explained.
        val readingFields = listOf(Field.TITLE, Field.READING, Field.PERIOD, Field.DESCRIPTION, Field.BODY)
        return readingOrder(elements).mapNotNull { element ->
            val e = element.element
            val text = when {
                // A token-based text is kept or dropped as a whole. It stays if any literal token
                // has a character other than whitespace and the listed punctuation, or if any
                // source token resolves to text not yet covered.
                e.kind == ElementKind.TEXT && e.tokens.isNotEmpty() -> if (e.tokens.any { token ->
                    if (token.sourceId.isBlank()) token.literal.any { !it.isWhitespace() && it !in "・·、。，,.:：;；/／|｜-–—()（）[]［］「」『』" }
                    else e.copy(sourceId = token.sourceId, fields = listOf(token.field), tokens = emptyList(), slotIds = listOfNotNull(token.slotId.takeIf { it.isNotBlank() })).let { single -> DesignContentResolver.fields(single, resolved).any { value -> !covered(explanations, readingFields, token.sourceId, value.second) } }
                }) DesignContentResolver.fields(e, resolved).joinToString("\n") { it.second } else ""
                // A plain text element drops each field that is already covered and keeps the
                // rest.
                e.kind == ElementKind.TEXT -> DesignContentResolver.fields(e, resolved).filter { !covered(explanations, readingFields, e.sourceId, it.second) }.joinToString("\n") { it.second }
                // Only colour names not already covered by the same source's explanations remain.
                e.kind == ElementKind.PALETTE || e.kind == ElementKind.COLOR -> resolved.values[e.sourceId]?.let { value -> PaletteLayout.indices(e, resolved.design.source(e.sourceId), value).mapNotNull { value.colorNames.getOrNull(it) }.filter { name -> !covered(explanations, readingFields, e.sourceId, name) }.joinToString("・") }
                e.kind.isArt -> resolved.values[e.sourceId]?.fields?.get(Field.TITLE).orEmpty().takeIf { !covered(explanations, readingFields, e.sourceId, it) }
                else -> null
            }?.takeIf(String::isNotBlank) ?: return@mapNotNull null
            DisplayedContent(e.name, text, references(e).map { it.first }.filter(String::isNotBlank).toSet())
        }.distinctBy { it.sourceIds to it.text }
    }

    // text が同じソースの説明欄に含まれるか。区切りで分けた各部分がすべて含まれる場合も含む。
    private fun covered(explanations: List<ExplainedContent>, fields: List<Field>, sourceId: String, text: String): Boolean {
        // Blank text counts as covered, so callers drop it.
        if (text.isBlank()) return true
        // Only the non-blank fields of explanations from the same source are compared.
        val covered = explanations.filter { it.sourceId == sourceId }.flatMap { item ->
            fields.mapNotNull { field ->
                item.value.fields[field]?.takeIf(String::isNotBlank)
            }
        }
        fun covers(value: String) = covered.any { it.trim() == value.trim() }
        if (covers(text)) return true
        // Each split part must equal a collected value exactly. For example, "松・竹" is covered when
        // the same source has explanations titled "松" and "竹". A single part is not enough, since
        // the whole-text check above already handled that case.
        return listOf("・", " / ", "\n").any { separator ->
            text.split(separator).map(String::trim).filter(String::isNotBlank).let { parts -> parts.size > 1 && parts.all(covered::contains) }
        }
    }

    // 暦年は、その日付が属する節気の日付の年で決める。日付を解釈できなければ fallback の日本時間での年を使う。
    fun calendarYear(value: ResolvedValue, fallback: Instant): Int =
        value.date.runCatching { SeasonCalendar.forDate(LocalDate.parse(this)).term.date.year }.getOrElse { fallback.atZone(japanZone).year }

    // 指定パネルのレイアウトを辿り、実際に表示される要素の文字列と参照ソースを集める。
    fun displayed(resolved: ResolvedDesign, panel: Int, width: Float, height: Float): List<DisplayedContent> {
        val result = mutableListOf<DisplayedContent>()

        fun walk(node: LayoutNode, night: Boolean) {
            // DAY and NIGHT force the mode, AUTO takes the design's own night flag, and null
            // inherits the parent's mode.
            val resolvedNight = when (node.lighting) {
                Lighting.DAY -> false
                Lighting.NIGHT -> true
                Lighting.AUTO -> resolved.night
                null -> night
            }
            for (element in node.elements.filter {
                // As in readingOrder, a slot list of exactly "none" hides the element.
                it.visible && !it.quickHidden && !it.layoutHidden && it.opacity > 0 && it.slotIds != listOf("none") && (
                    it.whenVisible == Visibility.ALWAYS ||
                        it.whenVisible == Visibility.NIGHT == resolvedNight
                    )
            }) {
                // The output follows the tree depth first: a node's own elements come before its
                // children's, and nothing is sorted.
                val text = when {
                    element.kind == ElementKind.TEXT -> DesignContentResolver.fields(element, resolved).joinToString("\n") { it.second }
                    // Resolving a TITLE-only copy gives the colour titles rather than the
                    // element's configured fields.
                    element.kind == ElementKind.PALETTE || element.kind == ElementKind.COLOR -> DesignContentResolver.fields(
                        element.copy(fields = listOf(Field.TITLE)),
                        resolved,
                    ).joinToString("\n") { it.second }
                    element.kind.isArt -> resolved.values[element.sourceId]?.fields?.get(Field.TITLE).orEmpty()
                    else -> ""
                }
                if (text.isNotBlank()) {
                    result += DisplayedContent(
                        element.name,
                        text,
                        (listOf(element.sourceId) + element.tokens.map { it.sourceId }).filter(String::isNotBlank).toSet(),
                    )
                }
            }
            node.children.forEach { walk(it, resolvedNight) }
        }

        // The root node starts from the design's own night flag.
        walk(resolved.design.layout(width, height, panel), resolved.night)
        return result
    }
}
