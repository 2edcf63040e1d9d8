/*
 * Holds sunrise and sunset as minutes after midnight, with clock labels and a night test.
 */
package net.evnobex.koyominomado.data

import java.time.LocalTime
import java.util.Locale
import kotlin.math.roundToInt

/** その日の日の出・日没。分単位。 */
data class SunTimes(val rise: Double, val set: Double) {
    val daylightMinutes: Double get() = set - rise

    fun label(minutes: Double): String {
        // Clamps to 00:00–23:59, so 1439.6 rounds to 1440 and still reads 23:59.
        val wholeMinutes = minutes.roundToInt().coerceIn(0, 23 * 60 + 59)
        return String.format(Locale.ROOT, "%02d:%02d", wholeMinutes / 60, wholeMinutes % 60)
    }

    val riseLabel: String get() = label(rise)
    val setLabel: String get() = label(set)

    fun isNight(time: LocalTime): Boolean {
        val minuteOfDay = time.toSecondOfDay() / 60.0
        // The sunrise minute counts as day and the sunset minute counts as night.
        return minuteOfDay < rise || minuteOfDay >= set
    }
}
