/*
 * One solar term by index and moment; name and letter index SeasonCalendar tables, and official
 * holds only for the NAOJ_ANNUAL basis.
 */
package net.evnobex.koyominomado.data

import java.time.LocalDate
import java.time.LocalDateTime

/** 節気1つ分。 */
data class SolarTerm(
    val index: Int,
    val at: LocalDateTime,
    val basis: AlmanacBasis,
) {
    val name: String get() = SeasonCalendar.names[index]
    val date: LocalDate get() = at.toLocalDate()
    val letter: String get() = SeasonCalendar.letters[index]
    val official: Boolean get() = basis == AlmanacBasis.NAOJ_ANNUAL
}
