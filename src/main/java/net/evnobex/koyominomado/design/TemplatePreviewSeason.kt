/*
 * Picks the instant a template preview is drawn at: either now, or noon Japan time on the 15th of
 * the season's month in the current Japanese year.
 */
package net.evnobex.koyominomado.design

import java.time.Instant
import java.time.LocalDate
import net.evnobex.koyominomado.data.japanZone

/**
 * テンプレートの見本を描く時刻。
 *
 * 今日か、各季節の代表の月の 15 日正午（日本時間）を選ぶ。
 */
enum class TemplatePreviewSeason(val label: String, private val month: Int) {
    /**
     * TODAY's month 0 never reaches LocalDate.of, because at returns now first.
     */
    TODAY("今日", 0),
    SPRING("春", 4),
    SUMMER("夏", 7),
    AUTUMN("秋", 10),
    WINTER("冬", 1);

    /** 今日ならそのまま、季節なら今年のその月の 15 日正午を返す。 */
    fun at(now: Instant): Instant =
        if (this == TODAY) now
        else LocalDate.of(now.atZone(japanZone).year, month, 15)
            .atTime(12, 0).atZone(japanZone).toInstant()

    /** 時刻が固定された意匠は、どの季節で選ばれても必ずその瞬間で描画する。 */
    fun at(now: Instant, design: WindowDesign): Instant =
        design.fixedAt?.let { Instant.ofEpochSecond(it) } ?: at(now)
}
