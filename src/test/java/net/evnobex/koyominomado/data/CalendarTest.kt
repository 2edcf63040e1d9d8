package net.evnobex.koyominomado.data

import androidx.test.core.app.ApplicationProvider
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CalendarTest {
    @Test
    fun termKouAndSeasonForADate() {
        val equinox = SeasonCalendar.forDate(LocalDate.of(2026, 3, 20))
        assertEquals("春分", equinox.term.name)
        assertEquals(LocalDate.of(2026, 3, 20), equinox.term.date)
        assertEquals("清明", equinox.next.name)
        assertEquals("雀始巣", equinox.micro.name)
        assertEquals(Season.SPRING, equinox.season)
        val dayBefore = SeasonCalendar.forDate(LocalDate.of(2026, 3, 19))
        assertEquals("啓蟄", dayBefore.term.name)
        assertEquals("菜虫化蝶", dayBefore.micro.name)
    }

    @Test
    fun fallbackTermDatesMatchKnownDates() {
        val terms = SeasonCalendar.terms(2026)
        assertEquals(24, terms.size)
        assertEquals(LocalDate.of(2026, 2, 4), terms[2].date)
        assertEquals(LocalDate.of(2026, 6, 21), terms[11].date)
        assertEquals(LocalDate.of(2026, 12, 22), terms[23].date)
        // March equinox 2026: 23:46 JST
        val equinox = terms[5].at
        assertTrue(equinox.toString(), kotlin.math.abs(java.time.Duration.between(LocalDateTime.of(2026, 3, 20, 23, 46), equinox).toMinutes()) < 30)
        assertTrue(terms.all { it.basis == AlmanacBasis.LOCAL_APPROXIMATION && !it.official })
    }

    @Test
    fun newYearFallsInThePreviousYearsWinterSolstice() {
        val day = SeasonCalendar.forDate(LocalDate.of(2027, 1, 1))
        assertEquals("冬至", day.term.name)
        assertEquals(2026, day.term.date.year)
        assertEquals(Season.WINTER, day.season)
        assertTrue(!day.micro.start.isAfter(LocalDate.of(2027, 1, 1)) && !day.micro.end.isBefore(LocalDate.of(2027, 1, 1)))
    }

    @Test
    fun sunriseAndSunsetForARegion() {
        val tokyo = Astronomy.sun(LocalDate.of(2026, 6, 21), Regions.find("tokyo"))
        assertEquals(4 * 60 + 25.0, tokyo.rise, 3.0)
        assertEquals(19 * 60 + 0.0, tokyo.set, 3.0)
        val sapporo = Astronomy.sun(LocalDate.of(2026, 12, 22), Regions.find("sapporo"))
        assertTrue(sapporo.daylightMinutes < tokyo.daylightMinutes - 300)
        assertEquals(Regions.find("tokyo"), Regions.find("nowhere"))
    }

    @Test
    fun moonPhaseAtAKnownNewMoon() {
        val newMoon = Astronomy.moon(Instant.parse("2026-02-17T12:01:00Z"))
        assertTrue(newMoon.fraction.toString(), newMoon.fraction < 0.04 || newMoon.fraction > 0.96)
        assertEquals("新月", newMoon.name)
        assertEquals(AlmanacBasis.LOCAL_APPROXIMATION, newMoon.basis)
        val full = Astronomy.moon(Instant.parse("2026-03-03T11:38:00Z"))
        assertEquals("満月", full.name)
        assertEquals(0.5, full.fraction, 0.04)
    }

    @Test
    fun articlesStandWithBlankSources() {
        assertEquals(96, CalendarArticles.all.map { it.id }.toSet().size)
        val kou = CalendarArticles.kou(0)
        assertEquals("東風解凍", kou.name)
        assertEquals(2, kou.termIndex)
        assertEquals("", kou.body)
        assertEquals("2026年2月4日〜2月8日ごろ", kou.periodLabel(2026))
        assertTrue(CalendarArticles.term(5).matches("シュンブン"))
    }

    @Test
    fun favoritesToggleAndSurviveANewInstance() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        Preferences(context).toggleFavorite("term:shunbun")
        Preferences(context).toggleFavorite("color-3")
        assertEquals(setOf("term:shunbun", "color-3"), Preferences(context).favorites())
        Preferences(context).toggleFavorite("term:shunbun")
        assertEquals(setOf("color-3"), Preferences(context).favorites())
    }

    @Test
    fun optionsCodecRoundTripAndBadInput() {
        val options = WindowOptions(mode = WindowMode.MOON, lighting = Lighting.NIGHT, colorId = "c3", regionId = "naha",
            name = "窓=一", frozenAt = 1_780_000_000L, colorPace = ChangePace.WEEKLY)
        assertEquals(options.normalized(), OptionsCodec.decode(OptionsCodec.encode(options)))
        val decoded = OptionsCodec.decode("mode=moon\nopacity=abc\n=x\ncorners=99\ncolor=nope\nfrozen=\nregion=mars")
        assertEquals(WindowMode.SEASON, decoded.mode)
        assertEquals(100, decoded.opacity)
        assertEquals(36, decoded.corners)
        assertEquals("auto", decoded.colorId)
        assertEquals("tokyo", decoded.regionId)
        assertEquals(null, decoded.frozenAt)
    }

    @Test
    fun sceneForADate() {
        val at = Instant.parse("2026-03-20T03:00:00Z")
        val scene = SceneResolver.resolve(WindowOptions(mode = WindowMode.SEKKI), at)
        assertEquals("春分", scene.title)
        assertEquals(LocalDate.of(2026, 3, 20), scene.date)
        assertEquals(3, scene.colors.size)
        assertTrue(!scene.night)
        val color = SceneResolver.resolve(WindowOptions(mode = WindowMode.COLOR, colorId = "c3"), at)
        assertEquals(JapaneseColors.find("c3")!!.name, color.title)
        assertEquals("${color.colors[0].reading} · #${color.colors[0].hex}", color.subtitle)
        val frozen = SceneResolver.resolve(WindowOptions(mode = WindowMode.SEKKI).freeze(Instant.parse("2026-08-08T00:00:00Z")), at)
        assertEquals("立秋", frozen.title)
    }
}
