/*
 * Turns design color values into ARGB ints and describes the background a viewer actually sees.
 * resolve maps keywords, palette references and hex strings to colors. It relies on
 * seasonalBackground for the season's default and on readableInk for ink that must stand out from
 * its parent. backgroundValue blends the layers from the root down to one node with composite,
 * then names the result by palette slot, seasonal composition, catalog color or hex code.
 */
package net.evnobex.koyominomado.design

import java.time.LocalDate
import java.util.Locale
import kotlin.math.pow
import kotlin.math.roundToInt
import net.evnobex.koyominomado.data.JapaneseColors
import net.evnobex.koyominomado.data.Lighting
import net.evnobex.koyominomado.data.SeasonCalendar
import net.evnobex.koyominomado.data.SeasonalCompositions
import net.evnobex.koyominomado.data.japanZone

object DesignColors {
    /**
     * Both inks are fully opaque (alpha byte FF). readableInk chooses between them first and falls
     * back to pure black or white.
     */
    val DARK: Int = 0xFF303C32.toInt()
    val LIGHT: Int = 0xFFF5F1E7.toInt()

    /**
     * Prefers the background color held by the design's palette source. Otherwise it uses the
     * third color (index 2) of the composition for today's solar term, with the day taken in
     * japanZone.
     */
    fun seasonalBackground(resolved: ResolvedDesign): Int {
        val palette = resolved.design.role("palette")
        if (palette != null) {
            val color = resolved.values[palette.id]?.backgroundColor
            if (color != null) return color.toInt()
        }
        val date = resolved.at.atZone(japanZone).toLocalDate()
        return SeasonalCompositions.forTerm(SeasonCalendar.forDate(date).term.index).colors[2].argb.toInt()
    }

    /**
     * A result of 0 means fully transparent. The parent color is only used by "inherit", by "auto"
     * when it is foreground, and by a palette fallback.
     */
    fun resolve(value: String, resolved: ResolvedDesign, parent: Int, foreground: Boolean = false): Int = when {
        value == "none" -> 0
        value == "inherit" -> parent
        value == "auto" ->
            if (foreground) readableInk(parent) else seasonalBackground(resolved)
        value == "scene" -> if (resolved.night) 0xFF233337.toInt() else seasonalBackground(resolved)

        value.startsWith("palette:") -> {
            val slotId = value.substringAfter(':')
            // Takes the first held value that lists the slot id. A missing slot gives indexOf -1,
            // getOrNull then yields null, and the result falls back to readable ink.
            val held = resolved.values.values.firstOrNull { slotId in it.slotIds }
            held?.colors?.getOrNull(held.slotIds.indexOf(slotId))?.toInt()
                ?: readableInk(parent)
        }

        else -> runCatching {
            val hexValue = value.removePrefix("#")
            // Six digits get an opaque alpha, while eight digits keep their own. For example,
            // "#336699" becomes 0xFF336699 and "80336699" keeps alpha 0x80. Any unparsable text
            // gives LIGHT.
            val argb = hexValue.toLong(16) or if (hexValue.length == 6) 0xFF000000L else 0L
            argb.toInt()
        }.getOrDefault(LIGHT)
    }

    /** Describes the background seen at [target] (the window itself when blank):
     *  its name, reading, hex code and a short note. */
    fun backgroundValue(resolved: ResolvedDesign, target: String = ""): ResolvedValue {
        val design = resolved.design
        // Compositing over 0 only applies the opacity. An opaque color at opacity 50 comes out
        // with alpha round(127.5) = 128 and unchanged channels.
        var below = composite(resolve(design.background, resolved, 0), 0, design.opacity)
        var night = resolved.night
        var reference = design.background
        var referenceNight = night
        var overlapped = false
        var perContentUnknown = false

        if (target.isNotBlank()) {
            val path = pathTo(target, resolved.design.root)
                ?: return ResolvedValue(
                    mapOf(
                        Field.TITLE to "背景の参照先なし",
                        Field.DESCRIPTION to "参照する領域を選び直してください。",
                    ),
                )
            // The path runs from the root to the target, so each layer is blended over everything
            // above it in the path. Night is inherited unless a node's lighting sets it.
            path.forEachIndexed { index, node ->
                night = when (node.lighting) {
                    Lighting.DAY -> false
                    Lighting.NIGHT -> true
                    Lighting.AUTO -> resolved.night
                    else -> night
                }
                if (node.background !in listOf("inherit", "none")) {
                    // The copy carries the node's own night setting, so "scene" resolves for that
                    // node's lighting. `below` is passed as the parent.
                    val composed = composite(resolve(node.background, resolved.copy(night = night), below), 0, node.opacity)
                    val alpha = composed ushr 24
                    // An opaque layer becomes the one the background is named after.
                    if (alpha == 255) {
                        reference = node.background
                        referenceNight = night
                    }
                    // A fully opaque layer hides everything below, so earlier blending and a
                    // see-through stack layer no longer show. A partial layer only counts as
                    // overlap when something visible lies beneath it.
                    if (alpha == 255) { overlapped = false; perContentUnknown = false } else if (alpha > 0 && (below ushr 24) > 0) overlapped = true
                    below = composite(composed, below)
                }
                // A later child of a stack that lets its lower siblings show through
                // looks different from spot to spot.
                val parent = path.getOrNull(index - 1)
                if (parent != null && parent.kind == LayoutKind.STACK) {
                    val position = parent.children.indexOfFirst { it.id == node.id }
                    if (position > 0 && (node.background in listOf("inherit", "none") || node.opacity < 100)) {
                        overlapped = true
                        perContentUnknown = true
                    }
                }
            }
        }

        val alpha = below ushr 24
        val transparent = alpha == 0
        val semi = alpha in 1..254
        // Masking to an unsigned Long lets the color be compared with catalog and slot hex values,
        // which are parsed as Longs.
        val backgroundColor = below.toLong() and 0xFFFFFFFFL

        val identity = backgroundIdentity(reference, referenceNight, resolved, backgroundColor)
        val catalogColor = JapaneseColors.uniqueByArgb(backgroundColor)
        // The alpha is forced to FF before comparing, so only an opaque background can match a
        // slot. singleOrNull drops the name when two slots share the color.
        val paletteSlot = resolved.design.sources
            .filter { it.kind == SourceKind.PALETTE }
            .flatMap { it.slots }
            .singleOrNull { it.hex.isNotBlank() && it.name.isNotBlank() && it.hex.toLongOrNull(16)?.or(0xFF000000L) == backgroundColor }
        val hex = when {
            transparent -> ""
            // An opaque color drops its alpha byte, so 0xFF336699 shows as "#336699". A partly
            // transparent color keeps all eight digits.
            alpha == 255 -> "#%06X".format(Locale.ROOT, backgroundColor and 0xFFFFFF)
            else -> "#%08X".format(Locale.ROOT, backgroundColor)
        }
        // Blends are named as blends before any catalog match.
        val title = when {
            perContentUnknown -> "複数の背景（場所で変化）"
            transparent -> "透明"
            overlapped -> "重ね合わせ（$hex）"
            semi -> "半透明（$hex）"
            else -> identity?.name ?: paletteSlot?.name ?: catalogColor?.name ?: hex
        }
        val reading = when {
            overlapped || semi -> ""
            identity != null -> identity.reading
            paletteSlot != null -> ""
            catalogColor != null -> catalogColor.reading
            else -> ""
        }
        val description = when {
            transparent -> "壁紙が見える背景です。"
            semi -> "透ける背景です。壁紙との重なりで見える色が変わります。"
            overlapped -> "複数の背景を重ねています。元の色そのものとは異なります。"
            identity != null -> identity.note
            paletteSlot != null -> "自分で指定した背景色です。"
            else -> catalogColor?.note ?: "自分で指定した背景色です。"
        }
        // When the color varies from spot to spot, no single hex code is shown.
        val shownHex = if (perContentUnknown) "" else hex
        return ResolvedValue(
            mapOf(
                Field.TITLE to title,
                Field.READING to reading,
                Field.HEX to shownHex,
                Field.DESCRIPTION to description,
            ),
            date = resolved.at.atZone(japanZone).toLocalDate().toString(),
        )
    }

    /** The nodes from [node] down to the one with id [target], or null when there is none. */
    private fun pathTo(target: String, node: LayoutNode): List<LayoutNode>? {
        // Searches depth-first in child order, so the first match found wins.
        if (node.id == target) return listOf(node)
        node.children.forEach { child -> pathTo(target, child)?.let { return listOf(node) + it } }
        return null
    }

    private data class ColorIdentity(val name: String, val reading: String, val note: String)

    /** The name, reading and note of slot [slotIndex] in [held], when that slot still holds [argb]. */
    private fun slotIdentity(argb: Long, held: ResolvedValue?, slotIndex: Int): ColorIdentity? {
        /**
         * Returns null when the held color at that slot no longer equals argb. This keeps a stale
         * slot name off a color that was blended or changed.
         */
        if (held == null
            || slotIndex < 0
            || held.colors?.getOrNull(slotIndex) != argb
        ) return null
        return ColorIdentity(
            held.colorNames?.getOrNull(slotIndex).orEmpty(),
            held.colorReadings?.getOrNull(slotIndex).orEmpty(),
            held.colorDescriptions?.getOrNull(slotIndex).orEmpty(),
        ).takeIf { it.name.isNotBlank() }
    }

    /** Names the background by the palette slot it refers to, or by the season's
     *  background color, when that color is still [argb]. */
    private fun backgroundIdentity(
        reference: String,
        night: Boolean,
        resolved: ResolvedDesign,
        argb: Long,
    ): ColorIdentity? = when {
        reference.startsWith("palette:") -> {
            val slotId = reference.substringAfter(':')
            val holder = resolved.values.values.firstOrNull { slotId in it.slotIds }
            slotIdentity(argb, holder, holder?.slotIds?.indexOf(slotId) ?: -1)
        }
        // "scene" at night resolves to a fixed color rather than the season's. That is why it is
        // only named here in daytime.
        reference == "auto" || (reference == "scene" && !night) -> {
            val source = resolved.design.role("palette")
            val held = source?.let { resolved.values[it.id] }
            // A slot with role 2 is preferred. Failing that, the slot at index 2 is used, which
            // matches the index that seasonalBackground reads.
            val slot = source?.slots?.firstOrNull { it.role == 2 }
                ?: source?.slots?.getOrNull(2)
            val slotIndex = held?.slotIds?.indexOf(slot?.id) ?: -1
            slotIdentity(argb, held, slotIndex)
                ?: run {
                    // Falls back to the seasonal composition for the held value's date.
                    val date = held?.date?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
                        ?: resolved.at.atZone(japanZone).toLocalDate()
                    val composition = source?.let { SourceSelections.composition(CommonDesign.effectiveSource(resolved.design, it), date) }
                        ?: SeasonalCompositions.forTerm(SeasonCalendar.forDate(date).term.index)
                    // The name is only given if the composition's background color equals the
                    // blended result exactly.
                    composition.colors[2].takeIf { it.argb == argb }
                        ?.let { ColorIdentity(it.name, it.reading, it.note) }
                }
        }
        else -> null
    }

    /**
     * Draws foreground over background with the standard "over" operator, after scaling the
     * foreground's alpha by opacity (clamped to 0..100). For example, 0x80FF0000 over 0xFF0000FF
     * gives fAlpha ≈ 0.502 and out = 1, which yields 0xFF80007F.
     */
    fun composite(foreground: Int, background: Int, opacity: Int = 100): Int {
        val fAlpha = (foreground ushr 24) / 255.0 * opacity.coerceIn(0, 100) / 100.0
        val bAlpha = (background ushr 24) / 255.0
        val out = fAlpha + (1 - fAlpha) * bAlpha
        // Two fully transparent inputs would divide by zero, so transparent black is returned
        // instead.
        if (out == 0.0) return 0
        fun channel(shift: Int): Int =
            ((((foreground ushr shift) and 0xFF) * fAlpha + ((background ushr shift) and 0xFF) * bAlpha * (1 - fAlpha)) / out)
                .roundToInt()
                .coerceIn(0, 255)
        return (255 * out).roundToInt().shl(24) or channel(16).shl(16) or channel(8).shl(8) or channel(0)
    }

    private fun luminance(color: Int): Double {
        fun linear(shift: Int): Double {
            // Converts the sRGB channel to linear light. Values at or below 0.04045 use the linear
            // segment; the rest use the 2.4 power curve.
            val value = ((color ushr shift) and 0xFF) / 255.0
            return if (value <= 0.04045) value / 12.92
            else ((value + 0.055) / 1.055).pow(2.4)
        }
        return 0.2126 * linear(16) + 0.7152 * linear(8) + 0.0722 * linear(0)
    }

    fun contrast(first: Int, second: Int): Double {
        val firstY = luminance(first)
        val secondY = luminance(second)
        // The ratio ranges from 1 (equal colors) to 21 (black against white, (1 + 0.05) / (0 +
        // 0.05)).
        return (maxOf(firstY, secondY) + 0.05) / (minOf(firstY, secondY) + 0.05)
    }

    fun readableInk(background: Int): Int {
        // Laying a possibly transparent background over LIGHT gives an opaque surface to measure
        // against. DARK or LIGHT is kept only if it reaches a 4.5 ratio; otherwise pure black or
        // white is used.
        val surface = composite(background, LIGHT)
        return listOf(DARK, LIGHT).maxBy { contrast(it, surface) }
            .takeIf { contrast(it, surface) >= 4.5 }
            ?: listOf(0xFF000000.toInt(), 0xFFFFFFFF.toInt()).maxBy { contrast(it, surface) }
    }
}
