package net.evnobex.koyominomado.data

/**
 * Provenance of one day's seasonal facts.
 *
 * Ranked by certainty: NAOJ_ANNUAL > NAOJ_LONG_RANGE > LOCAL_APPROXIMATION.
 */
enum class AlmanacBasis(
    val jsonName: String,
    internal val rank: Int,
) {
    /**
     * A higher rank means more certain; leastCertain compares only rank, so reordering entries
     * does not change it.
     */
    NAOJ_ANNUAL("naoj_annual", rank = 2),
    NAOJ_LONG_RANGE("naoj_long_range", rank = 1),
    LOCAL_APPROXIMATION("local_approximation", rank = 0),
    ;

    /** Human-readable description of this basis. */
    val description: String
        get() = when (this) {
            NAOJ_ANNUAL -> "国立天文台の年別暦要項"
            NAOJ_LONG_RANGE -> "国立天文台の長期版計算（将来の年別公表値と異なる場合があります）"
            LOCAL_APPROXIMATION -> "アプリ内の近似計算"
        }

    companion object {
        /**
         * An unknown name throws IllegalStateException instead of falling back to a default basis.
         */
        fun fromJson(value: String): AlmanacBasis =
            entries.firstOrNull { it.jsonName == value }
                ?: error("Unknown almanac source kind: $value")

        /** The weaker (more uncertain) of two; `a` on a tie. */
        fun leastCertain(a: AlmanacBasis, b: AlmanacBasis): AlmanacBasis =
            if (a.rank <= b.rank) a else b
    }
}
