/*
 * Groups a date's solar term, the next term and its micro season, deriving the season from the
 * term index.
 */
package net.evnobex.koyominomado.data

data class CalendarDay(
    val term: SolarTerm,
    val next: SolarTerm,
    val micro: MicroSeason,
) {
    val season: Season
        get() = when (term.index) {
            in 2..7 -> Season.SPRING
            in 8..13 -> Season.SUMMER
            in 14..19 -> Season.AUTUMN
            else -> Season.WINTER
        }
}
