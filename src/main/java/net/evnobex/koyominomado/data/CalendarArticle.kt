/*
 * Holds one solar-term or kou article and works out its dates for a given year: it finds its
 * term's start in SeasonCalendar, takes the following term's start as the end bound, and for kou
 * splits that span into thirds. The period feeds the Japanese date label, and search normalizes
 * both the joined text and the query through CalendarArticles.searchKey.
 */
package net.evnobex.koyominomado.data

import java.time.LocalDate
import java.time.temporal.ChronoUnit

data class CalendarArticle(
    val id: String,
    val kind: CalendarKind,
    val index: Int,
    val name: String,
    val reading: String,
    val summary: String,
    val body: String,
    val termIndex: Int,
) {
    /**
     * Indices 2 to 7, 8 to 13 and 14 to 19 map to spring, summer and autumn; 0, 1 and anything
     * above 19 fall to winter.
     */
    val season: Season
        get() = when (termIndex) {
            in 2..7 -> Season.SPRING
            in 8..13 -> Season.SUMMER
            in 14..19 -> Season.AUTUMN
            else -> Season.WINTER
        }

    val sourceUrl: String
        get() = if (kind == CalendarKind.TERM) {
            "https://eco.mtk.nao.ac.jp/koyomi/faq/24sekki.html"
        } else {
            "https://eco.mtk.nao.ac.jp/koyomi/wiki/B5A8C0E12FBCB7BDBDC6F3B8F5.html"
        }

    val stage: String
        get() = if (kind == CalendarKind.KOU) {
            // index % 3 picks the first, middle or last stage within the term.
            listOf("初候", "次候", "末候")[index % 3]
        } else {
            ""
        }

    fun period(year: Int): Pair<LocalDate, LocalDate> {
        val current = SeasonCalendar.terms(year).first { it.index == termIndex }
        // The next term's start bounds the period, so a term ends the day before it.
        val next = SeasonCalendar.forDate(current.date).next.date
        if (kind == CalendarKind.TERM) return current.date to next.minusDays(1)
        // A kou covers one of three roughly equal parts of its solar term.
        val days = ChronoUnit.DAYS.between(current.date, next)
        val segment = index % 3
        // The +2 rounds up so the thirds meet without gaps; for a 15-day term the segments are
        // days 0–4, 5–9 and 10–14.
        return current.date.plusDays((segment * days + 2) / 3) to
            current.date.plusDays(((segment + 1) * days + 2) / 3).minusDays(1)
    }

    fun periodLabel(year: Int): String {
        val (start, end) = period(year)
        val startText = "${start.year}年${start.monthValue}月${start.dayOfMonth}日"
        // The end year is printed only when the range crosses into a new year.
        val endYear = if (start.year == end.year) "" else "${end.year}年"
        return "$startText〜$endYear${end.monthValue}月${end.dayOfMonth}日${if (kind == CalendarKind.KOU) "ごろ" else ""}"
    }

    fun matches(query: String) =
        CalendarArticles.searchKey("$name $reading $summary $body ${SeasonCalendar.names[termIndex]}")
            .contains(CalendarArticles.searchKey(query))
}
