/*
 * Holds one moon phase and names it by age; the first band whose bound exceeds the age gives the
 * name.
 */
package net.evnobex.koyominomado.data

import java.time.Instant

/** 月相: fraction は新月 0 から満ちて欠けるまでの 0..1、age は月齢（日）。 */
data class MoonPhase(
    val fraction: Double,
    val age: Double,
    val basis: AlmanacBasis,
    val at: Instant,
) {
    /** 月齢に合わせた月の呼び名。 */
    val name: String
        get() = when {
            // For example, age 14.7 passes every bound up to 14.0 and stops at 16.5, giving 満月.
            age < 1.5 -> "新月"
            age < 4.5 -> "三日月"
            age < 10.5 -> "上弦の月"
            age < 14.0 -> "十三夜"
            age < 16.5 -> "満月"
            age < 21.0 -> "寝待月"
            age < 25.5 -> "下弦の月"
            else -> "有明の月"
        }

    /** 月相の求め方。 */
    val method: String get() = basis.description
}
