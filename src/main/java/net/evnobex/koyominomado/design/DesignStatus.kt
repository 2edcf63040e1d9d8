/*
 * Turns a WindowDesign into short Japanese status strings for display, with each part joined by "
 * ／ ". preview describes what the visible elements show, theme describes how the season is
 * selected plus any individual overrides, and time lists fixed dates and pinned articles. Every
 * function only reads the design.
 */
package net.evnobex.koyominomado.design

import java.time.Instant
import java.time.format.DateTimeFormatter
import net.evnobex.koyominomado.data.CalendarArticles
import net.evnobex.koyominomado.data.Content
import net.evnobex.koyominomado.data.SeasonCalendar
import net.evnobex.koyominomado.data.japanZone

object DesignStatus {
    fun preview(d: WindowDesign): String {
        val lines = mutableListOf<String>()
        // The fixed time is shown in japanZone. When frozen is non-empty the wording is "一枚"
        // rather than "日時"; when there is no fixed time the line says it follows today.
        lines += d.fixedAt?.let {
            val at = Instant.ofEpochSecond(it).atZone(japanZone).format(DateTimeFormatter.ofPattern("M/d HH:mm"))
            "$at${if (d.frozen.isEmpty()) "の日時" else "の一枚"}を固定"
        } ?: "今日に合わせる"
        // Only sources used by elements that are visible and not quickHidden are counted,
        // including sources reached through their tokens.
        val contentIds = d.allElements().filter { it.visible && !it.quickHidden }
            .flatMap { listOf(it.sourceId) + it.tokens.map { token -> token.sourceId } }.toSet()
        d.sources.filter { it.id in contentIds }.forEach { source ->
            val picked = when (source.kind) {
                // Term indexes outside 0..23, and kou indexes outside 0..71, produce no line. An
                // "auto" choice also produces none.
                SourceKind.TERM -> source.index.takeIf { it in 0..23 }?.let { CalendarArticles.term(it).name }
                SourceKind.KOU -> source.index.takeIf { it in 0..71 }?.let { CalendarArticles.kou(it).name }
                SourceKind.SEASON, SourceKind.COLOR_STORY, SourceKind.MIX ->
                    source.choice.takeUnless { it == "auto" }?.let(Content::find)?.title
                else -> null
            }
            picked?.let { lines += "${it}の記事を表示" }
        }
        if (d.sources.any { it.id in contentIds && it.kind == SourceKind.DATE && (it.at != null || it.linkedId.isNotBlank()) })
            lines += "日付を個別指定"
        // distinct drops repeated lines, for example when two sources pick the same article.
        return lines.distinct().joinToString(" ／ ")
    }

    /**
     * The motif counts as individual when it does not follow the theme, its choice is not "auto",
     * or it has a time or a link. The palette is checked the same way but ignores its choice. Each
     * fixed primary color adds its own 1-based entry, so the second slot gives 色2.
     */
    fun individual(d: WindowDesign): List<String> = buildList {
        d.role("motif")?.takeIf { !it.followTheme || it.choice != "auto" || it.at != null || it.linkedId.isNotBlank() }
            ?.let { add("絵を個別指定") }
        d.role("palette")?.let { palette ->
            if (!palette.followTheme || palette.at != null || palette.linkedId.isNotBlank()) add("配色を個別指定")
            d.primaryColors().forEachIndexed { index, slot -> if (slot.isFixed) add("色${index + 1}を個別指定") }
        }
    }

    fun theme(d: WindowDesign): String {
        val base = when (d.seasonSettings.selection) {
            // A negative term means the current solar term; any other value indexes
            // SeasonCalendar.names.
            ContentSelection.SOLAR_TERM -> if (d.seasonSettings.term < 0) "今の節気に合わせる"
                else "${SeasonCalendar.names[d.seasonSettings.term]}に合わせる"
            ContentSelection.SEASON -> "${d.seasonSettings.season?.label ?: "今の季節"}から選ぶ・${d.seasonSettings.pace.label}"
            ContentSelection.MANUAL -> "自分で選ぶ"
        }
        return (listOf(base) + individual(d)).joinToString(" ／ ")
    }

    /**
     * Unlike preview, every source is checked whatever its visibility. The date includes the year,
     * and the source label is used when no title resolves.
     */
    fun time(d: WindowDesign): String {
        val lines = mutableListOf<String>()
        d.fixedAt?.let {
            val at = Instant.ofEpochSecond(it).atZone(japanZone).format(DateTimeFormatter.ofPattern("yyyy/M/d HH:mm"))
            lines += "$at${if (d.frozen.isEmpty()) "の日時" else "の一枚"}を固定"
        } ?: lines.add("日付は今日に合わせる")
        d.sources.filter { it.kind in listOf(SourceKind.TERM, SourceKind.KOU, SourceKind.SEASON, SourceKind.COLOR_STORY, SourceKind.MIX) && (it.index >= 0 || it.choice != "auto" || it.at != null || it.linkedId.isNotBlank()) }
            .forEach {
            val title = when (it.kind) {
                SourceKind.TERM -> it.index.takeIf { i -> i in 0..23 }?.let(CalendarArticles::term)?.name
                SourceKind.KOU -> it.index.takeIf { i -> i in 0..71 }?.let(CalendarArticles::kou)?.name
                else -> Content.find(it.choice)?.title
            } ?: it.label
            lines += "${title}の記事を指定"
        }
        if (d.sources.any { it.kind == SourceKind.DATE && (it.at != null || it.linkedId.isNotBlank()) })
            lines += "日付にも個別指定あり"
        return lines.joinToString(" ／ ")
    }
}
