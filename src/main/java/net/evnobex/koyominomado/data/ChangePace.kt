/*
 * Maps a date to the anchor date for a change pace: the date itself, that week's Monday, or the
 * start of its kou or term.
 */
package net.evnobex.koyominomado.data

import java.time.LocalDate

enum class ChangePace(val label: String) {
    ORIGINAL("おまかせ"),
    DAILY("毎日"),
    WEEKLY("週ごと"),
    KOU("候ごと"),
    TERM("節気ごと"),
    ;

    fun dateFor(date: LocalDate): LocalDate = when (this) {
        ORIGINAL, DAILY -> date
        // Monday's value is 1, so a Thursday steps back three days.
        WEEKLY -> date.minusDays(date.dayOfWeek.value - 1L)
        KOU -> SeasonCalendar.forDate(date).micro.start
        TERM -> SeasonCalendar.forDate(date).term.date
    }
}
