/*
 * Estimates moon phase, sunrise and sunset times, and solar longitude. moon interpolates between
 * the sourced quarter points from AlmanacData and falls back to a mean lunation outside their
 * range; sun refines an iterative approximation in Japan time; solarLongitude evaluates a
 * polynomial in Julian centuries.
 */
package net.evnobex.koyominomado.data

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.tan

object Astronomy {
    private data class SourcedPhasePoint(val at: Instant, val quarter: Int, val basis: AlmanacBasis)

    /**
     * Rebuilt from AlmanacData on every read; the binary search in moon needs it sorted by time.
     */
    private val phases get() = AlmanacData.lunarPoints().map { SourcedPhasePoint(it.at, it.phase, it.basis) }

    fun moon(at: Instant): MoonPhase {
        // Finds the first point strictly after at: an exact hit steps one past it, and a miss
        // takes the insertion point.
        val nextIndex = phases.binarySearch { point -> point.at.compareTo(at) }
            .let { if (it >= 0) it + 1 else -it - 1 }
        // Index 0 or size means at is before the first point or not before the last, so no pair
        // brackets it.
        if (nextIndex !in 1 until phases.size) {
            val lunation = 29.53059
            val reference = Instant.parse("2000-01-06T18:14:00Z")
            // The double modulo keeps age in [0, lunation) before the reference instant: -10 days
            // gives 19.53.
            val age = (Duration.between(reference, at).seconds / 86400.0 % lunation + lunation) % lunation
            return MoonPhase(age / lunation, age, AlmanacBasis.LOCAL_APPROXIMATION, at)
        }
        val previous = phases[nextIndex - 1]
        val next = phases[nextIndex]
        val elapsed = Duration.between(previous.at, at).seconds.toDouble() / Duration.between(previous.at, next.at).seconds
        // Each quarter spans 0.25: quarter 2 half elapsed gives 0.625, and quarter 3 fully elapsed
        // wraps to 0.
        val fraction = ((previous.quarter + elapsed) / 4.0) % 1.0
        val newMoon = phases.subList(0, nextIndex).lastOrNull { it.quarter == 0 }
        // Without an earlier quarter-0 point, age is scaled from the fraction.
        val age = newMoon?.let { Duration.between(it.at, at).seconds / 86400.0 } ?: fraction * 29.53059
        return MoonPhase(fraction, age, AlmanacBasis.leastCertain(previous.basis, next.basis), at)
    }

    private fun sunEvent(date: LocalDate, region: Region, sunrise: Boolean): Double {
        // Starts from 06:00 or 18:00; each of three passes refines the estimate using the previous
        // time of day.
        var minutes = if (sunrise) 360.0 else 1080.0
        repeat(3) {
            val gamma = 2.0 * Math.PI / date.lengthOfYear() * (date.dayOfYear - 1 + (minutes / 60.0 - 12.0) / 24.0)
            val eqTime = 229.18 * (7.5e-5 + 1.868e-3 * cos(gamma) - 32.077e-3 * sin(gamma) - 14.615e-3 * cos(2 * gamma) - 40.849e-3 * sin(2 * gamma))
            val decl = 0.006918 - 0.399912 * cos(gamma) + 0.070257 * sin(gamma) - 0.006758 * cos(2 * gamma) + 0.000907 * sin(2 * gamma) - 0.002697 * cos(3 * gamma) + 0.00148 * sin(3 * gamma)
            val latitude = Math.toRadians(region.latitude)
            // Clamping gives hour angle 0 or 180 instead of NaN on days without sunrise or sunset.
            val cosHour = (cos(Math.toRadians(90.833)) / (cos(latitude) * cos(decl)) - tan(latitude) * tan(decl)).coerceIn(-1.0, 1.0)
            val hourAngle = Math.toDegrees(acos(cosHour))
            // UTC minutes shifted to Japan time (+9 h)
            minutes = 540.0 + (720.0 - 4.0 * (region.longitude + if (sunrise) hourAngle else -hourAngle) - eqTime)
        }
        // Minutes after midnight Japan time: longitude 135, hour angle 90 and zero eqTime give 540
        // - 180 = 360 for sunrise.
        return minutes
    }

    fun sun(date: LocalDate, region: Region) = SunTimes(sunEvent(date, region, true), sunEvent(date, region, false))

    internal fun solarLongitude(at: Instant): Double {
        // Epoch days plus 2440587.5 give the Julian date; subtracting 2451545 and dividing by
        // 36525 gives centuries.
        val julianCentury = ((at.epochSecond / 86400.0) + 2440587.5 - 2451545.0) / 36525.0
        val meanAnomaly = Math.toRadians(357.52911 + 35999.05029 * julianCentury - 0.0001537 * julianCentury * julianCentury)
        val center = (1.914602 - 0.004817 * julianCentury - 0.000014 * julianCentury * julianCentury) *
            sin(meanAnomaly) +
            (0.019993 - 0.000101 * julianCentury) * sin(2 * meanAnomaly) +
            0.000289 * sin(3 * meanAnomaly)
        val omega = Math.toRadians(125.04 - 1934.136 * julianCentury)
        val apparent = 280.46646 + 36000.76983 * julianCentury + 0.0003032 * julianCentury * julianCentury +
            center - 0.00569 - 0.00478 * sin(omega)
        // Wraps negative values into [0, 360).
        return ((apparent % 360.0) + 360.0) % 360.0
    }
}
