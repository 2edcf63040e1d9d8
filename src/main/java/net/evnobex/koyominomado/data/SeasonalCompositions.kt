/*
 * Holds a fixed table of twenty-four compositions, one per term index, and picks among them.
 * seasonal narrows the table to one season through forSeason. It then adds the seed to the epoch
 * day of the pace-adjusted date and wraps that key into the pool.
 */
package net.evnobex.koyominomado.data

import java.time.LocalDate

/**
 * 二十四節気と意匠の対応。
 *
 * colorIds は [colorRoles] と順に対応する（主色・添え色・余白色）。
 */
object SeasonalCompositions {

    val colorRoles = listOf("主色", "添え色", "余白色")

    /**
     * Entries run from index 2 upward, with 0 and 1 placed last, so list order is not index order.
     * forSeason keeps this order, and that order decides which entry each key selects.
     */
    val all: List<SeasonalComposition> = listOf(
        SeasonalComposition(2, "ume", listOf("c3", "c17", "c1")),
        SeasonalComposition(3, "yanagi", listOf("c15", "c25", "c1")),
        SeasonalComposition(4, "nanohana", listOf("c10", "c12", "c1")),
        SeasonalComposition(5, "sakura", listOf("c1", "c3", "c16")),
        SeasonalComposition(6, "tanpopo", listOf("c9", "c30", "c11")),
        SeasonalComposition(7, "fuji", listOf("c20", "c42", "c21")),
        SeasonalComposition(8, "ayame", listOf("c97", "c40", "c44")),
        SeasonalComposition(9, "suzuran", listOf("c13", "c39", "c44")),
        SeasonalComposition(10, "ajisai", listOf("c47", "c97", "c33")),
        SeasonalComposition(11, "hasu", listOf("c26", "c2", "c44")),
        SeasonalComposition(12, "asagao", listOf("c29", "c41", "c44")),
        SeasonalComposition(13, "himawari", listOf("c103", "c47", "c98")),
        SeasonalComposition(14, "kikyo", listOf("c22", "c35", "c73")),
        SeasonalComposition(15, "hagi", listOf("c58", "c68", "c62")),
        SeasonalComposition(16, "susuki", listOf("c65", "c77", "c73")),
        SeasonalComposition(17, "cosmos", listOf("c57", "c63", "c73")),
        SeasonalComposition(18, "kinmokusei", listOf("c66", "c51", "c73")),
        SeasonalComposition(19, "momiji", listOf("c50", "c59", "c62")),
        SeasonalComposition(20, "kiku", listOf("c99", "c95", "c19")),
        SeasonalComposition(21, "kaki", listOf("c93", "c72", "c100")),
        SeasonalComposition(22, "nanten", listOf("c56", "c96", "c74")),
        SeasonalComposition(23, "matsu", listOf("c95", "c71", "c74")),
        SeasonalComposition(0, "suisen", listOf("c28", "c102", "c32")),
        SeasonalComposition(1, "tsubaki", listOf("c83", "c4", "c76")),
    )

    /**
     * Throws NoSuchElementException when no entry has the index, for example 24 or -1.
     */
    fun forTerm(index: Int): SeasonalComposition = all.first { it.termIndex == index }

    /**
     * Each of the four seasons used by SeasonalComposition.season gets six entries here; winter
     * collects 20–23, 0 and 1.
     */
    fun forSeason(season: Season): List<SeasonalComposition> =
        all.filter { it.season == season }

    /**
     * 季節（未指定なら日付の季節）の組み合わせから、
     * [pace] に応じた日付キーと [seed] で1つを選ぶ。
     */
    fun seasonal(
        date: LocalDate,
        season: Season? = null,
        pace: ChangePace = ChangePace.DAILY,
        seed: Int = 0,
    ): SeasonalComposition {
        val pool = forSeason(season ?: SeasonCalendar.forDate(date).season)
        // The seed offsets the rotation, and seeds that differ by the pool size pick the same
        // entry.
        val key = pace.dateFor(date).toEpochDay() + seed
        // floorMod keeps the index within the pool even for a negative key: with six entries, key
        // -1 gives 5 and key 20000 gives 2.
        return pool[Math.floorMod(key, pool.size.toLong()).toInt()]
    }
}
