/*
 * Each constant pairs a sample label with a DateTimeFormatter pattern; format builds the formatter
 * with the Japanese locale on every call and applies it to the given date.
 */
package net.evnobex.koyominomado.design

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/** 日付の見せ方の種類。表示名と書式を持つ。 */
enum class DateFormat(val label: String, private val pattern: String) {
    JAPANESE("9月23日", "M月d日"),
    SLASH("9/23", "M/d"),
    PADDED("09/23", "MM/dd"),
    YEAR_SLASH("2026/9/23", "yyyy/M/d"),
    YEAR_JAPANESE("2026年9月23日", "yyyy年M月d日"),
    DAY("23日", "d日");

    /** 日付を書式どおりの文字列にする。 */
    fun format(date: LocalDate): String =
        date.format(DateTimeFormatter.ofPattern(pattern, Locale.JAPAN))
}
