package net.evnobex.koyominomado.data

import java.time.Instant
import java.time.LocalDate

/**
 * A scene laid out at a specific moment: everything a single frame of art needs.
 *
 * [date] follows the window's "today". [artDate] and [artCalendar] are the date and calendar
 * the artwork is drawn for, and default to [date] and [calendar].
 */
data class Scene(
    val date: LocalDate,
    val at: Instant,
    val options: WindowOptions,
    val mode: WindowMode,
    val calendar: CalendarDay,
    /** The palette resolved for this scene. */
    val colors: List<JapaneseColor>,
    val motif: Motif,
    val sun: SunTimes,
    val moon: MoonPhase,
    val region: Region,
    val night: Boolean,
    val title: String,
    val subtitle: String,
    val letter: String,
    /** Optional entry for the scene, or null when there is none. */
    val entry: Entry?,
    val bloom: Int,
    val artDate: LocalDate = date,
    val artCalendar: CalendarDay = calendar,
) {

    /** Seed for arranging the artwork; under [ChangePace.ORIGINAL] pace it changes only every three days. */
    val arrangementSeed: Long
        get() {
            return when {
                options.scenePace != ChangePace.ORIGINAL -> artDate.toEpochDay()
                else -> artDate.toEpochDay() / 3L
            }
        }

    /** A short text description of the scene as a whole. */
    val description: String
        get() {
            val frozen = if (options.frozenAt != null) "固定した一枚。" else ""
            val month = date.monthValue
            val day = date.dayOfMonth
            val subtitle = subtitle.trimEnd(*charArrayOf())
            val entry = colors.first().name
            val motif = motif.name
            val light = when {
                night -> ""
                else -> ""
            }
            return "$frozen${month}${day}$title$subtitle$entry$motif$light"
        }
}
