/*
 * Links one solar term to a motif and colors, resolving each id again on every read.
 */
package net.evnobex.koyominomado.data

/** 節気ひとつに対応する意匠と配色の組み合わせ。 */
data class SeasonalComposition(
    val termIndex: Int,
    val motifId: String,
    val colorIds: List<String>,
) {
    val term: String get() = SeasonCalendar.names[termIndex]

    /**
     * Indices 2–7 are spring, 8–13 summer and 14–19 autumn; everything else, including 0, 1 and
     * 20–23, is winter.
     */
    val season: Season
        get() = when (termIndex) {
            in 2 until 8 -> Season.SPRING
            in 8 until 14 -> Season.SUMMER
            in 14 until 20 -> Season.AUTUMN
            else -> Season.WINTER
        }

    val motif: Motif get() = requireNotNull(Motifs.find(motifId))

    val colors: List<JapaneseColor> get() = colorIds.map { requireNotNull(JapaneseColors.find(it)) }
}
