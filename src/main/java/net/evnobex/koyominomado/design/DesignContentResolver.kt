/*
 * Turns a window design's content sources into resolved values for one moment, then maps those
 * values onto the text each element shows. resolve fixes the moment (a pinned fixedAt wins) and
 * the night flag, then sends every non-background source through resolveValue, which caches by id,
 * reuses frozen values while pinned, stops link cycles and resolves a linked source first so its
 * date can anchor this one. Background sources run afterwards because they read a ResolvedDesign
 * built from the other values. fields later reads the cached values to render elements.
 */
package net.evnobex.koyominomado.design

import java.time.Instant
import java.time.LocalDate
import java.time.chrono.JapaneseChronology
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.roundToInt

import net.evnobex.koyominomado.data.AlmanacBasis
import net.evnobex.koyominomado.data.Astronomy
import net.evnobex.koyominomado.data.CalendarArticles
import net.evnobex.koyominomado.data.Content
import net.evnobex.koyominomado.data.JapaneseColors
import net.evnobex.koyominomado.data.Kind
import net.evnobex.koyominomado.data.Lighting
import net.evnobex.koyominomado.data.MicroSeason
import net.evnobex.koyominomado.data.MoonPhase
import net.evnobex.koyominomado.data.MotifForm
import net.evnobex.koyominomado.data.Motifs
import net.evnobex.koyominomado.data.Regions
import net.evnobex.koyominomado.data.SeasonCalendar
import net.evnobex.koyominomado.data.japanZone

object DesignContentResolver {
    private val readings = "しょうかん だいかん りっしゅん うすい けいちつ しゅんぶん せいめい こくう りっか しょうまん ぼうしゅ げし しょうしょ たいしょ りっしゅう しゅうぶん かんろ そうこう りっとう しょうせつ たいせつ とうじ".split(' ')

    /**
     * For each solar term, measures the day span to the next term and samples three offsets,
     * (span*k+2)/3 for k = 0, 1, 2, taking the micro season found at each date. A 15-day term
     * gives offsets 0, 5 and 10. The combined list is ordered by micro index.
     */
    fun microSeasons(year: Int): List<MicroSeason> = SeasonCalendar.terms(year).flatMap { term -> val day = SeasonCalendar.forDate(term.date); val span = java.time.temporal.ChronoUnit.DAYS.between(term.date, day.next.date); (0..2).map { SeasonCalendar.forDate(term.date.plusDays((span * it + 2) / 3)).micro } }.sortedBy { it.index }
    fun resolve(
        design: WindowDesign,
        at: Instant = Instant.now(),
        panel: Int = 0,
        width: Float = design.frame.width,
        height: Float = design.frame.height
    ): ResolvedDesign {
        // fixedAt holds epoch seconds; when set it overrides the at argument, so a pinned design
        // resolves the same way whatever the clock says.
        val moment = design.fixedAt?.let(Instant::ofEpochSecond) ?: at
        val now = moment.atZone(japanZone)
        // DAY and NIGHT force the flag; any other lighting asks the sun for the design's region at
        // the Japan-zone local date and time.
        val night = when (design.lighting) {
            Lighting.DAY -> false
            Lighting.NIGHT -> true
            else -> Astronomy.sun(now.toLocalDate(), Regions.find(design.region)).isNight(now.toLocalTime())
        }
        // valueCache becomes the values of the returned design; resolving holds the ids currently
        // on the recursion path, for cycle detection.
        val valueCache = mutableMapOf<String, ResolvedValue>()
        val resolving = mutableSetOf<String>()
        design.sources.filter { it.kind != SourceKind.BACKGROUND }.forEach { resolveValue(valueCache, design, resolving, moment, night, it) }
        // This intermediate design carries the root laid out for the given width, height and
        // panel, so background colors are derived against that layout; the design finally returned
        // keeps the original root.
        val resolved = ResolvedDesign(design.copy(root = design.layout(width, height, panel)), moment, valueCache, night)
        // Backgrounds are derived from the already resolved values, so they come last.
        design.sources.filter { it.kind == SourceKind.BACKGROUND }.forEach { valueCache[it.id] = DesignColors.backgroundValue(resolved, it.backgroundTarget) }
        return ResolvedDesign(design, moment, valueCache, night)
    }

    private fun resolveValue(
        cache: MutableMap<String, ResolvedValue>,
        design: WindowDesign,
        resolving: MutableSet<String>,
        moment: Instant,
        night: Boolean,
        source: DesignSource
    ): ResolvedValue {
        // A cache hit returns at once, so a source reached both directly and through another's
        // link resolves only once.
        cache[source.id]?.let { return it }
        // Frozen values count only while the design is pinned; an unpinned design recomputes even
        // if frozen entries exist.
        design.frozen[source.id]?.takeIf { design.fixedAt != null }?.let { cache[source.id] = it; return it }
        // add returns false when this id is already being resolved, meaning the linkedId chain
        // loops back; check then throws IllegalStateException.
        check(resolving.add(source.id)) { "Circular content source" }
        // The linked source is resolved and cached first; only its date string is used below, to
        // move this source's anchor. An unknown linkedId leaves linked null.
        val linked = design.source(source.linkedId)?.let { resolveValue(cache, design, resolving, moment, night, it) }
        // The effective source from CommonDesign is resolved, but the cache and the cycle set use
        // the original id, which leaves resolving only after resolveSource returns.
        return resolveSource(design, CommonDesign.effectiveSource(design, source), moment, night, linked).also { resolving.remove(source.id); cache[source.id] = it }
    }

    // Pins the design to the given moment and stores its resolved values; frozen values are reused only when already pinned to the same moment.
    fun freeze(design: WindowDesign, at: Instant): WindowDesign = design.copy(frozen = resolve(design.copy(frozen = design.frozen.takeIf { design.fixedAt == at.epochSecond } ?: emptyMap(), fixedAt = at.epochSecond), at).values, fixedAt = at.epochSecond)

    private fun resolveSource(d: WindowDesign, s: DesignSource, at: Instant, night: Boolean, linked: ResolvedValue?): ResolvedValue {
        // A source's own at, in epoch seconds, overrides the design moment.
        val moment = s.at?.let(Instant::ofEpochSecond) ?: at
        val now = moment.atZone(japanZone)
        var anchor = now.toLocalDate()
        // A TERM index in 0..23 anchors to that term's date in the anchor year; other indexes keep
        // the current date.
        if (s.kind == SourceKind.TERM && s.index in 0..23) anchor = SeasonCalendar.terms(anchor.year).first { it.index == s.index }.date
        // A KOU index in 0..71 anchors to that micro season's start in the anchor year.
        if (s.kind == SourceKind.KOU && s.index in 0..71) anchor = microSeasons(anchor.year).first { it.index == s.index }.start
        // A linked value's date outranks both anchors above; a string that fails to parse keeps
        // the previous anchor.
        linked?.date?.takeIf { it.isNotEmpty() }?.let { anchor = runCatching { LocalDate.parse(it) }.getOrDefault(anchor) }
        // pace.dateFor drives rotation and seeding, while context below is taken from the unpaced
        // anchor.
        val pace = s.pace ?: when (s.kind) { SourceKind.MOTIF, SourceKind.BLOOM -> d.scenePace; SourceKind.PALETTE -> d.colorPace; else -> d.textPace }
        val date = pace.dateFor(anchor)
        val context = SeasonCalendar.forDate(anchor)
        // The seed mixes the paced day, the numeric seed and the hash of selectionKey (or the id
        // when blank), so otherwise identical sources with different ids pick differently.
        val seed = date.toEpochDay() + s.seed + (s.selectionKey.ifBlank { s.id }).hashCode()
        return when (s.kind) {
            SourceKind.MOTIF -> {
                val choice = SourceSelections.composition(s, anchor); val motif = Motifs.find(s.choice) ?: choice.motif
                resolveBase(night, anchor, mapOf(Field.TITLE to motif.name, Field.DESCRIPTION to motif.caption, Field.TERM to choice.term)).copy(motifId = motif.id)
            }
            SourceKind.BLOOM -> {
                // growth cycles 0..11 over paced days: 0–3 give the first title, 4–8 the second,
                // 9–11 the third; bloomStage = growth/11 runs from 0 to 1.
                val growth = Math.floorMod(date.toEpochDay() + s.seed, 12)
                // Explicit candidates win; otherwise flower forms of the current season are used,
                // falling back to tsubaki when none match.
                val items = if (s.candidates.isNotEmpty()) Motifs.all.filter { it.id in s.candidates } else Motifs.all.filter { it.form in listOf(MotifForm.BLOSSOM, MotifForm.DAISY, MotifForm.TRUMPET, MotifForm.CLUSTER) && it.season == context.season }
                val candidates = items.ifEmpty { listOf(Motifs.find("tsubaki")!!) }
                // Choice "kou" takes the current micro season's motif. The candidate index uses
                // only s.seed, not the date, so the pick holds across days: seed 7 with 3
                // candidates gives index 1.
                val motif = Motifs.find(s.choice) ?: if (s.choice == "kou") Motifs.find(context.micro.motifId)!! else candidates[Math.floorMod(s.seed, candidates.size)]
                resolveBase(night, anchor, mapOf(
                    Field.TITLE to when { growth < 4 -> "つぼみを待つ"; growth < 9 -> "花ひらく日"; else -> "花びらの余韻" },
                    Field.DESCRIPTION to "12日でめぐる花の物語 · ${growth + 1}日目",
                    Field.BODY to "季節の花をイメージした創作です。実際の開花予報ではありません。"
                )).copy(motifId = motif.id, bloomStage = growth / 11f)
            }
            SourceKind.PALETTE -> {
                val slots = s.slots.ifEmpty { listOf(PaletteSlot("color1")) }
                val choice = SourceSelections.composition(s, anchor)
                // A slot's colorId wins; otherwise a role in 0..2 picks the composition color,
                // else index % 3, so a fourth slot without a role takes color 0.
                val colors = slots.mapIndexed { index, slot -> JapaneseColors.find(slot.colorId) ?: choice.colors[(slot.role.takeIf { it in 0..2 } ?: index % 3)] }
                // A valid six-digit hex becomes opaque ARGB by OR with 0xFF000000, so "1a2b3c"
                // yields 0xFF1A2B3C; otherwise the looked-up color's argb is used.
                val values = slots.mapIndexed { index, slot -> if (Regex("[0-9a-fA-F]{6}").matches(slot.hex)) 0xFF000000L or slot.hex.toLong(16) else colors[index].argb }
                val names = slots.mapIndexed { index, slot -> if (slot.hex.isNotBlank()) slot.name.ifBlank { "#${slot.hex.uppercase(java.util.Locale.ROOT)}" } else colors[index].name }
                val slotReadings = slots.mapIndexed { index, slot -> if (slot.hex.isBlank()) colors[index].reading else "" }
                // The glow comes from the slot with role 2, else the third configured slot, then
                // its colorId lookup, then the composition's third color; it becomes
                // backgroundColor.
                val glow = (s.slots.firstOrNull { it.role == 2 } ?: s.slots.getOrNull(2)).let { slot ->
                    if (slot != null && slot.hex != null && Regex("[0-9a-fA-F]{6}").matches(slot.hex!!)) 0xFF000000L or slot.hex!!.toLong(16)
                    else JapaneseColors.find(slot?.colorId ?: "")?.argb ?: choice.colors[2].argb
                }
                val descriptions = slots.mapIndexed { index, slot -> if (slot.hex.isBlank()) colors[index].note else "自分で指定した色" }
                // HEX masks off alpha and prints six uppercase digits per slot, joined by " / ".
                resolveBase(night, anchor, mapOf(Field.TITLE to names.joinToString("・"), Field.READING to slotReadings.filter { it.isNotBlank() }.joinToString("・"), Field.HEX to values.joinToString(" / ") { "#%06X".format(java.util.Locale.ROOT, it and 0xFFFFFFL) }, Field.DESCRIPTION to descriptions.joinToString("\n"), Field.TERM to choice.term)).copy(colors = values, colorNames = names, colorReadings = slotReadings, colorDescriptions = descriptions, slotIds = slots.map { it.id }, backgroundColor = glow)
            }
            SourceKind.BACKGROUND -> resolveBase(night, anchor, emptyMap())
            // The article follows the term at the anchor, so an index-pinned anchor yields that
            // term's article.
            SourceKind.TERM -> { val article = CalendarArticles.term(context.term.index); resolveBase(night, anchor, mapOf(Field.TITLE to article.name, Field.READING to article.reading, Field.PERIOD to article.periodLabel(context.term.date.year), Field.DESCRIPTION to article.summary, Field.BODY to article.body, Field.TAGLINE to context.term.letter, Field.SOURCE to "国立天文台の資料をもとに編集")).copy(entryId = article.id) }
            SourceKind.KOU -> { val article = CalendarArticles.kou(context.micro.index); resolveBase(night, anchor, mapOf(Field.TITLE to article.name, Field.READING to article.reading, Field.PERIOD to article.periodLabel(context.term.date.year), Field.DESCRIPTION to article.summary, Field.BODY to article.body, Field.TERM to context.term.name, Field.SOURCE to "暦Wikiの候名をもとに編集。期間は節気を3分割した目安")).copy(entryId = article.id, motifId = context.micro.motifId) }
            SourceKind.DATE -> resolveBase(night, anchor, mapOf(Field.TITLE to resolveLabel(anchor), Field.DATE to resolveLabel(anchor), Field.YEAR to "${anchor.year}年", Field.WEEKDAY to anchor.format(DateTimeFormatter.ofPattern("E曜日", Locale.JAPAN)), Field.ERA to runCatching { DateTimeFormatter.ofPattern("Gy年", Locale.JAPAN).withChronology(JapaneseChronology.INSTANCE).format(anchor) }.getOrDefault("${anchor.year}年")))
            // A non-negative moonAge builds a decorative phase with fraction age/29.53059 (14.8
            // gives about 0.50); a negative one asks Astronomy.moon at this source's moment.
            SourceKind.MOON -> { val moon = if (s.moonAge >= 0f) MoonPhase(s.moonAge / 29.53059, s.moonAge.toDouble(), AlmanacBasis.LOCAL_APPROXIMATION, moment) else Astronomy.moon(moment); val age = String.format(Locale.JAPAN, "%.1f", moon.age); resolveBase(night, anchor, mapOf(Field.TITLE to if (s.moonAge >= 0f) "飾りの月" else moon.name, Field.AGE to "月齢 約$age", Field.TIME to now.format(DateTimeFormatter.ofPattern("M/d HH:mm 'JST'")), Field.DESCRIPTION to if (s.moonAge >= 0f) "選んだ形の飾りです。現在の月ではありません。" else "${moon.method}。月の向きは模式図です。")).copy(moonPhase = moon.fraction) }
            // delta is in minutes and shown as seconds: 1.5 becomes 90, with the sign choosing
            // longer or shorter. dayFraction is minutes since midnight minus rise over daylight,
            // clamped: rise 360, daylight 720 and noon give 0.5.
            SourceKind.SUN -> { val region = Regions.find(s.region.ifBlank { d.region }); val sun = Astronomy.sun(anchor, region); val delta = sun.daylightMinutes - Astronomy.sun(anchor.minusDays(1), region).daylightMinutes; val minutes = "${sun.daylightMinutes.toInt() / 60}時間${sun.daylightMinutes.toInt() % 60}分"; resolveBase(night, anchor, mapOf(Field.TITLE to "昼の長さ $minutes", Field.REGION to region.name, Field.RISE to "日の出 ${sun.riseLabel}", Field.SET to "日の入り ${sun.setLabel}", Field.LENGTH to minutes, Field.DELTA to "昨日より約${(kotlin.math.abs(delta) * 60).roundToInt()}秒" + if (delta >= 0) "長い" else "短い", Field.DESCRIPTION to "日の出・日の入りは地形を含まない概算です。")).copy(dayFraction = (((now.toLocalTime().toSecondOfDay() / 60.0) - sun.rise) / sun.daylightMinutes).coerceIn(0.0, 1.0)) }
            SourceKind.CUSTOM -> resolveBase(night, anchor, mapOf(Field.TITLE to s.text, Field.BODY to s.text))
            SourceKind.IMAGE -> resolveBase(night, anchor, mapOf(Field.TITLE to s.label)).copy(imageId = s.choice)
            else -> {
                // Mixed sources pick season or color entries by their weights.
                val kind = when (s.kind) { SourceKind.SEASON -> Kind.SEASON; SourceKind.COLOR_STORY -> Kind.COLOR; else -> { val weights = s.weights.map { it.coerceIn(0, 10) }.let { if (it.sum() == 0) listOf(1, 0) else it }; var pick = Math.floorMod(seed, weights.sum().toLong()).toInt(); listOf(Kind.SEASON, Kind.COLOR)[(weights.indices.firstOrNull { pick -= weights[it]; pick < 0 } ?: 0).coerceIn(0, 1)] } }
                // MIX admits any kind here; the next steps prefer the picked kind, fall back to
                // the unfiltered list, then to every entry of that kind.
                var candidates = Content.entries.filter { (s.kind == SourceKind.MIX || it.kind == kind) && (s.candidates.isEmpty() || it.id in s.candidates) }
                candidates = candidates.filter { it.kind == kind }.ifEmpty { candidates }.ifEmpty { Content.entries.filter { it.kind == kind } }
                // Season entries narrow to the paced month only when at least one matches.
                candidates = candidates.filter { it.kind != Kind.SEASON || it.month == date.monthValue }.ifEmpty { candidates }
                val item = Content.find(s.choice) ?: candidates[Math.floorMod(seed, candidates.size.toLong()).toInt()]
                resolveBase(night, anchor, mapOf(Field.TITLE to item.title, Field.DESCRIPTION to item.summary, Field.BODY to item.body, Field.SOURCE to (item.sourceName ?: ""))).copy(entryId = item.id)
            }
        }
    }

    /**
     * The anchor is stored as an ISO date string, which fields parses back for date formatting.
     */
    private fun resolveBase(night: Boolean, anchor: LocalDate, map: Map<Field, String>) = ResolvedValue(fields = map, night = night, date = anchor.toString())
    private fun resolveLabel(date: LocalDate) = "${date.monthValue}月${date.dayOfMonth}日"

    fun fields(element: DesignElement, resolved: ResolvedDesign): List<Pair<Field, String>> {
        // Each token is either literal text or a recursive call on a copy of the element limited
        // to one source, field and slot, with tokens cleared so the recursion stops; all parts
        // join into one TITLE.
        if (element.tokens.isNotEmpty()) return listOf(Field.TITLE to element.tokens.joinToString("") { token -> if (token.sourceId.isEmpty()) token.literal else fields(element.copy(sourceId = token.sourceId, fields = listOf(token.field), tokens = emptyList(), slotIds = if (token.slotId.isBlank()) emptyList() else listOf(token.slotId)), resolved).joinToString("") { it.second } })
        val value = resolved.values[element.sourceId] ?: return emptyList()
        return element.fields.mapNotNull { field ->
            val date = runCatching { LocalDate.parse(value.date) }.getOrNull()
            // For DATE sources, the DATE, TITLE and WEEKDAY fields are reformatted with the
            // element's own formatters instead of the stored labels.
            val text = if (date != null && resolved.design.source(element.sourceId)?.kind == SourceKind.DATE && field in listOf(Field.DATE, Field.TITLE, Field.WEEKDAY)) {
                if (field == Field.WEEKDAY) element.weekdayFormat.format(date) else element.dateFormat.format(date)
            } else if (value.colors.isNotEmpty() && element.slotIds.isNotEmpty() && field in listOf(Field.TITLE, Field.READING, Field.HEX, Field.DESCRIPTION)) {
                // Indexes of the selected slot ids are kept in value order; descriptions join with
                // newlines, the rest with "・", and HEX masks off alpha.
                val indexes = value.slotIds.indices.filter { value.slotIds[it] in element.slotIds }
                indexes.map { when (field) { Field.TITLE -> value.colorNames[it]; Field.READING -> value.colorReadings.getOrNull(it).orEmpty(); Field.DESCRIPTION -> value.colorDescriptions.getOrNull(it).orEmpty(); else -> "#%06X".format(java.util.Locale.ROOT, value.colors[it] and 0xFFFFFFL) } }.filter { it.isNotBlank() }.joinToString(if (field == Field.DESCRIPTION) "\n" else "・")
            } else value.fields[field].orEmpty()
            // Blank texts are dropped, so an element may get fewer pairs than it lists fields.
            if (text.isNotBlank()) field to text else null
        }
    }
}
