/*
 * Builds the Scene a window shows for one moment. resolve normalizes the options and lets a frozen
 * time replace the caller's instant. It reads that instant as local time and derives separate text
 * and art dates from the pace settings. From these it picks colors, a motif, sun and moon data,
 * then per-mode title, subtitle and body text. mixedMode turns the DAILY setting into a concrete
 * mode.
 */
package net.evnobex.koyominomado.data

import java.time.Instant
import java.time.LocalDate
import java.util.Locale
import kotlin.math.roundToInt

object SceneResolver {
  // Spreads the modes over a cycle of weights.sum() days by smooth weighted round-robin.
  fun mixedMode(date: LocalDate, options: WindowOptions): WindowMode {
    val weights = options.normalized().weights
    // floorMod keeps the index between zero and the weight sum minus one even for dates before the
    // epoch, so the cycle repeats without gaps.
    val cycleDay = Math.floorMod(date.toEpochDay(), weights.sum().toLong()).toInt()
    val modes = listOf(WindowMode.SEASON, WindowMode.COLOR)
    val picks = mutableListOf<Int>()
    val remainder = IntArray(weights.size)
    // With weights [2, 1] the remainders go [2,1] then pick 0, [1,2] then pick 1, [3,0] then pick
    // 0, giving SEASON, COLOR, SEASON and ending at zero; maxBy takes the first index on ties.
    repeat(weights.sum()) {
      for (i in weights.indices) remainder[i] += weights[i]
      val winner = remainder.indices.maxBy { remainder[it] }
      remainder[winner] -= weights.sum()
      picks += winner
    }
    return modes[picks[cycleDay]]
  }

  @Suppress("CyclomaticComplexMethod", "LongMethod")
  fun resolve(
    options: WindowOptions,
    at: Instant = Instant.now(),
  ): Scene {
    val normalized = options.normalized()
    // frozenAt is in epoch seconds and replaces the caller's instant, so a frozen window keeps
    // showing the same moment.
    val evaluatedAt = normalized.frozenAt?.let(Instant::ofEpochSecond) ?: at
    val local = evaluatedAt.atZone(japanZone)
    val today = local.toLocalDate()
    val calendar = SeasonCalendar.forDate(today)
    val textDate = normalized.textPace.dateFor(today)
    val sceneDate = normalized.scenePace.dateFor(today)
    val textCalendar = SeasonCalendar.forDate(textDate)
    val sceneCalendar = SeasonCalendar.forDate(sceneDate)
    // DAILY is never passed on as the scene's mode; it becomes one of the two modes mixedMode
    // picks for the text date.
    val mode = if (normalized.mode == WindowMode.DAILY) mixedMode(textDate, normalized) else normalized.mode
    // Term-paced colors follow today's solar term, while other paces go through the seeded
    // seasonal schedule.
    val colorComposition =
      if (normalized.colorPace in listOf(ChangePace.ORIGINAL, ChangePace.TERM)) {
        SeasonalCompositions.forTerm(calendar.term.index)
      } else {
        SeasonalCompositions.seasonal(today, pace = normalized.colorPace, seed = normalized.paletteSeed)
      }
    // Each slot uses the user's chosen color id when it resolves, otherwise the composition's
    // color at the same index.
    val colors =
      colorComposition.colors.mapIndexed { index, fallback ->
        JapaneseColors.find(normalized.colorIdAt(index)) ?: fallback
      }
    val scheduledComposition =
      if (normalized.scenePace in listOf(ChangePace.ORIGINAL, ChangePace.TERM)) {
        SeasonalCompositions.forTerm(calendar.term.index)
      } else {
        SeasonalCompositions.seasonal(today, pace = normalized.scenePace)
      }
    // The explicit motif id wins, then for KOU the micro-season's motif, then the scheduled
    // composition's motif.
    val motif =
      Motifs.find(normalized.motifId)
        ?: if (mode == WindowMode.KOU) Motifs.find(calendar.micro.motifId)!! else scheduledComposition.motif
    // Only flower-shaped forms suit BLOOM; any other motif is swapped for sakura, while other
    // modes keep whatever motif they got.
    val motifSuitableForBloom = mode != WindowMode.BLOOM || motif.form in listOf(
      MotifForm.BLOSSOM,
      MotifForm.DAISY,
      MotifForm.TRUMPET,
      MotifForm.CLUSTER,
    )
    val finalMotif = if (motifSuitableForBloom) motif else Motifs.find("sakura")!!
    // bloomDay runs 0 to 11 on the art date; titles split it into bud (0 to 3), open (4 to 8) and
    // afterglow (9 to 11), and the subtitle counts it from one.
    val bloomDay = Math.floorMod(sceneDate.toEpochDay(), 12)
    val region = Regions.find(normalized.regionId)
    val sun = Astronomy.sun(today, region)
    val moon = Astronomy.moon(evaluatedAt)
    val night =
      when (normalized.lighting) {
        Lighting.DAY -> false
        Lighting.NIGHT -> true
        Lighting.AUTO -> sun.isNight(local.toLocalTime())
      }
    // Only SEASON_STORY loads content; for every other mode it is null and the fallbacks after ?:
    // apply.
    val content =
      if (mode in listOf(WindowMode.SEASON_STORY)) Content.forDay(textDate, mode) else null
    val delta =
      sun.daylightMinutes -
        Astronomy.sun(today.minusDays(1), region).daylightMinutes
    val deltaText =
      when {
        // A change under 1/60 of a minute (one second) counts as unchanged; otherwise 0.5 minutes
        // becomes 30 seconds, called longer or shorter by its sign.
        kotlin.math.abs(
          delta,
        ) < 1.0 / 60.0 -> "昨日とほぼ同じ長さ"

        else -> "昨日より約${(
          kotlin.math.abs(delta) *
            60
        ).roundToInt()}秒${if (delta > 0) "長い" else "短い"}"
      }
    val title =
      when (mode) {
        WindowMode.SEKKI -> calendar.term.name
        WindowMode.KOU -> calendar.micro.name
        WindowMode.SEASON_STORY -> content?.title ?: (textCalendar.term.name + "の窓")
        WindowMode.BLOOM ->
          when {
            bloomDay < 4 -> "つぼみを待つ"
            bloomDay < 9 -> "花ひらく日"
            else -> "花びらの余韻"
          }

        WindowMode.MOON -> moon.name
        // toInt truncates, so 725.8 minutes shows as 12 hours 5 minutes.
        WindowMode.DAYLIGHT -> "昼の長さ ${sun.daylightMinutes.toInt() / 60}時間${sun.daylightMinutes.toInt() % 60}分"
        WindowMode.COLOR -> colors[0].name

        WindowMode.PALETTE -> "${calendar.season.label}を重ねる三色"
        WindowMode.GARDEN -> "季節の小さな庭"
        WindowMode.STILL -> "窓辺のひと息"
        WindowMode.PANORAMA -> "ひと続きの${calendar.season.label}"
        WindowMode.MARK -> finalMotif.name
        else -> content?.title ?: (textCalendar.term.name + "の窓")
      }
    val subtitle =
      when (mode) {
        WindowMode.KOU -> calendar.micro.reading
        WindowMode.DAYLIGHT ->
          buildString {
            append(region.name).append(" · 日の出 ").append(sun.riseLabel)
            append(" / 日の入り ").append(sun.setLabel).append("（概算）")
          }

        // panoramaIndex is zero-based; adding one gives the position counted from the left.
        WindowMode.PANORAMA ->
          "組 ${normalized.panoramaGroup} · 左から " +
            "${normalized.panoramaIndex + 1}/${normalized.panoramaCount} 枚目"

        WindowMode.MOON ->
          buildString {
            append("月齢 約").append(
              "%.1f".format(
                java.util.Locale.JAPAN,
                moon.age,
              ),
            )
            append(" · ").append(local.hour).append(":").append("%02d".format(Locale.ROOT, local.minute)).append(" JST")
          }

        WindowMode.BLOOM -> "12日でめぐる花の物語 · ${bloomDay + 1}日目"
        WindowMode.COLOR -> "${colors[0].reading} · #${colors[0].hex}"
        WindowMode.PALETTE -> colors.joinToString("・") { it.name }
        else -> content?.summary ?: "${colors[0].name}に、${finalMotif.name}を添えて。"
      }
    val body =
      when (mode) {
        WindowMode.BLOOM -> "季節の花をイメージした創作です。実際の開花予報ではありません。"
        WindowMode.SEKKI, WindowMode.KOU -> calendar.term.letter
        WindowMode.DAYLIGHT -> deltaText
        WindowMode.MOON -> moon.method
        WindowMode.COLOR -> colors[0].note
        else -> content?.summary ?: textCalendar.term.letter
      }
    return Scene(
      date = today,
      at = evaluatedAt,
      options = normalized,
      mode = mode,
      calendar = calendar,
      colors = colors,
      motif = finalMotif,
      sun = sun,
      moon = moon,
      region = region,
      night = night,
      title = title,
      subtitle = subtitle,
      letter = body,
      entry = content,
      bloom = bloomDay,
      artDate = sceneDate,
      artCalendar = sceneCalendar,
    )
  }
}
