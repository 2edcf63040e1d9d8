/*
 * Holds one window's display settings as an immutable value with a default for every field.
 * normalized() repairs any copy: unknown color, motif or region IDs fall back to "auto" or
 * "tokyo", numbers are clamped to fixed ranges, and the name is flattened to one line and cut.
 * freeze and sharedWith build changed copies and pass them through normalized(), but withColor
 * returns its copy without it. Getters turn stored integers into render values, such as dividing
 * the text percentage by 100.
 */
package net.evnobex.koyominomado.data

import java.time.Instant

data class WindowOptions(
    val mode: WindowMode = WindowMode.SEASON,
    val theme: WindowTheme = WindowTheme.PAPER,
    val showDate: Boolean = true,
    val largeText: Boolean = false,
    val colorId: String = "auto",
    val motifId: String = "auto",
    val paper: PaperStyle = PaperStyle.WASHI,
    val lighting: Lighting = Lighting.AUTO,
    val regionId: String = "tokyo",
    val opacity: Int = 100,
    val padding: Int = 12,
    val corners: Int = 24,
    val textScale: Int = 100,
    val lineSpacing: Int = 135,
    val highContrast: Boolean = false,
    val panoramaCount: Int = 2,
    val panoramaIndex: Int = 0,
    val panoramaGroup: Int = 1,
    val seasonWeight: Int = 5,
    val colorWeight: Int = 3,
    val name: String = "",
    val color2Id: String = "auto",
    val color3Id: String = "auto",
    val paletteSeed: Int = 0,
    val colorPace: ChangePace = ChangePace.TERM,
    val scenePace: ChangePace = ChangePace.ORIGINAL,
    val textPace: ChangePace = ChangePace.DAILY,
    val frozenAt: Long? = null,
    val panoramaSeed: Int = 0,
) {
    /**
     * Returns a new copy and never changes the receiver. Fields not named in the copy keep their
     * values as given: mode, theme, showDate, largeText, paper, lighting and the three paces.
     */
    fun normalized(): WindowOptions {
        // The count is clamped first because the index's upper bound depends on it. For example,
        // panoramaCount 7 becomes 4, so panoramaIndex 5 becomes 3.
        val count = panoramaCount.coerceIn(2, 4)
        // name has tabs and line breaks replaced by spaces before take(40), so it can't span
        // lines. frozenAt keeps null, and any out-of-range value also becomes null.
        val out = copy(
            colorId = colorId.takeIf { it == "auto" || JapaneseColors.find(it) != null } ?: "auto",
            motifId = motifId.takeIf { it == "auto" || Motifs.find(it) != null } ?: "auto",
            regionId = regionId.takeIf { id -> Regions.all.any { it.id == id } } ?: "tokyo",
            opacity = opacity.coerceIn(0, 100),
            padding = padding.coerceIn(0, 24),
            corners = corners.coerceIn(0, 36),
            textScale = textScale.coerceIn(85, 150),
            lineSpacing = lineSpacing.coerceIn(110, 180),
            highContrast = highContrast,
            panoramaCount = count,
            panoramaIndex = panoramaIndex.coerceIn(0, count - 1),
            panoramaGroup = panoramaGroup.coerceIn(1, 1_000_000),
            seasonWeight = seasonWeight.coerceIn(0, 10),
            colorWeight = colorWeight.coerceIn(0, 10),
            name = name.replace(Regex("[\\r\\n\\t]"), " ").take(40),
            color2Id = color2Id.takeIf { it == "auto" || JapaneseColors.find(it) != null } ?: "auto",
            color3Id = color3Id.takeIf { it == "auto" || JapaneseColors.find(it) != null } ?: "auto",
            paletteSeed = paletteSeed.coerceIn(0, 1_000_000),
            // 1900-01-01 以降、2101-01-01 より前の時刻のみ有効
            frozenAt = frozenAt?.takeIf { it in -2_208_988_800L until 4_133_980_800L },
            panoramaSeed = panoramaSeed.coerceIn(0, 1_000_000),
        )
        // Weights are checked after clamping, so their sum is never zero. For example, (0, 0) or
        // (-3, 0) both end as (0, 0) and become (1, 0).
        return if (out.weights.sum() == 0) out.copy(seasonWeight = 1) else out
    }

    /** ウェイト (季節, 色) */
    val weights: List<Int> get() = listOf(seasonWeight, colorWeight)

    /** 描画用の実効フォント倍率（「拡大」は120%を下限に） */
    val effectiveTextScale: Float
        get() = (if (largeText) maxOf(120, textScale) else textScale) / 100f

    /** 区別のつく表示名（未設定ならモード名） */
    val displayName: String get() = name.ifBlank { mode.label }

    /** at の時刻で表示を固定する（パノラマでシード未設定ならグループ番号をシードに） */
    fun freeze(at: Instant): WindowOptions =
        copy(
            frozenAt = at.epochSecond,
            panoramaSeed = if (mode == WindowMode.PANORAMA && panoramaSeed == 0) panoramaGroup
                else panoramaSeed,
        ).normalized()

    /** スロット番号（0〜2）の色ID */
    fun colorIdAt(slot: Int): String =
        listOf(colorId, color2Id, color3Id)[slot]

    /**
     * Slot 0 writes colorId and slot 1 writes color2Id. Any other slot, including negatives,
     * writes color3Id. The id is stored unchecked until normalized() runs.
     */
    fun withColor(slot: Int, id: String): WindowOptions = when (slot) {
        0 -> copy(colorId = id)
        1 -> copy(color2Id = id)
        else -> copy(color3Id = id)
    }

    /** panel のパノラマ配置と名前を引き継ぎ、パノラマモードにする */
    fun sharedWith(panel: WindowOptions): WindowOptions =
        copy(
            mode = WindowMode.PANORAMA,
            panoramaCount = panel.panoramaCount,
            panoramaIndex = panel.panoramaIndex,
            panoramaGroup = panel.panoramaGroup,
            name = panel.name,
        ).normalized()
}
