/*
 * Weekday styles, each with a sample label and a pattern. format fills the pattern's E with the
 * Japanese short weekday, for example 水.
 */
package net.evnobex.koyominomado.design

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

enum class WeekdayFormat(val label: String, private val pattern: String) {
    FULL("水曜日", "E曜日"),
    MEDIUM("水曜", "E曜"),
    SHORT("水", "E"),
    PARENTHESES("（水）", "（E）"),
    ;

    fun format(date: LocalDate): String =
        date.format(DateTimeFormatter.ofPattern(pattern, Locale.JAPAN))
}
