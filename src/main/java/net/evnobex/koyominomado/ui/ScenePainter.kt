/*
 * Renders a Scene into Android bitmaps: art fills a whole picture whose longest edge is capped at
 * MAX_EDGE, and widget builds a rounded card from an art region plus an optional text band. Both
 * scale the canvas so the private Painter draws in a fixed 360×270 design space. Painter picks an
 * arrangement from the scene mode, draws a background and atmosphere, places motifs, then lays
 * paper texture on top. The aspect value handed to Painter is the horizontal scale divided by the
 * vertical scale. Painter multiplies vertical radii and motif scales by it so circles stay round
 * under non-uniform scaling.
 */
package net.evnobex.koyominomado.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import java.util.Random
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sin
import net.evnobex.koyominomado.data.Motif
import net.evnobex.koyominomado.data.Motifs
import net.evnobex.koyominomado.data.PaperStyle
import net.evnobex.koyominomado.data.Scene
import net.evnobex.koyominomado.data.Season
import net.evnobex.koyominomado.data.WindowMode
import net.evnobex.koyominomado.data.WindowTheme
import net.evnobex.koyominomado.data.japanZone

internal object ScenePainter {
  /**
   * Longest bitmap edge art() will produce; larger requests are scaled down, and smaller ones are
   * never scaled up because the factor is capped at 1.
   */
  const val MAX_EDGE = 900

  fun art(scene: Scene, width: Int, height: Int, isolated: Boolean = false): Bitmap {
    // Example: 1800×1200 gives scale 0.5 and a 900×600 bitmap, while 300×200 keeps scale 1. The 1
    // in maxOf avoids dividing by zero when both sizes are 0, and coerceAtLeast(1) keeps
    // createBitmap from getting a zero dimension.
    val scale = (MAX_EDGE.toFloat() / maxOf(width, height, 1)).coerceAtMost(1f)
    val targetWidth = (width * scale).roundToInt().coerceAtLeast(1)
    val targetHeight = (height * scale).roundToInt().coerceAtLeast(1)
    val bitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888)
    val c = Canvas(bitmap)
    // Scenes are drawn in a 360×270 design space scaled onto the bitmap.
    val scaleX = targetWidth / 360f
    val scaleY = targetHeight / 270f
    c.scale(scaleX, scaleY)
    // For 900×600, scaleX is 2.5 and scaleY is 2.222, so aspect is 1.125. A radius r drawn as r
    // horizontally and r*aspect vertically then covers r*2.5 pixels both ways.
    Painter(c, scene, aspect = scaleX / scaleY).draw(isolated)
    return bitmap
  }

  /**
   * Sizes are in dp and the bitmap uses about 2 pixels per dp, clamped to 80..limit; 200×100 dp
   * becomes 400×200 px. The canvas is then scaled so that all later drawing coordinates are dp.
   */
  fun widget(scene: Scene, widthDp: Float, heightDp: Float, fontScale: Float, maxBitmapEdge: Int = 700): Bitmap {
    val limit = maxBitmapEdge.coerceIn(80, 700)
    val bitmapWidth = (widthDp * 2f).roundToInt().coerceIn(80, limit)
    val bitmapHeight = (heightDp * 2f).roundToInt().coerceIn(80, limit)
    val bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888)
    val c = Canvas(bitmap)
    c.scale(bitmapWidth / widthDp, bitmapHeight / heightDp)
    val options = scene.options
    // Everything drawn afterwards, the text band included, is clipped to a rounded rectangle with
    // options.corners dp radius.
    c.clipPath(android.graphics.Path().also { it.addRoundRect(RectF(0f, 0f, widthDp, heightDp), options.corners.toFloat(), options.corners.toFloat(), android.graphics.Path.Direction.CW) })
    // Layout choice: compact (small, or MARK mode) and PANORAMA show art only, portrait (at least
    // 140 dp tall) stacks art above text, and anything else is split with art on the left.
    // Example: 250×110 dp is split, with clipWidth = min(107.8, 90) = 90.
    val compact = widthDp < 120f || heightDp < 60f || scene.mode == WindowMode.MARK
    val tall = scene.mode == WindowMode.PANORAMA
    val portrait = heightDp >= 140f
    val split = !compact && !tall && !portrait
    val clipWidth = if (split) (heightDp * 0.98f).coerceAtMost(widthDp * 0.36f) else widthDp
    val textScale = options.effectiveTextScale * fontScale.coerceIn(0.85f, 2f)
    val textPadding = options.padding.toFloat().coerceAtMost(minOf(widthDp, heightDp) / 6f)
    // In portrait, text gets min(54% of height, 80 * textScale); at 200 dp and textScale 1 that is
    // min(108, 80) = 80, leaving 120 dp for art. Outside portrait this value only decides whether
    // artHeight shrinks.
    val textHeight = if (!compact && !tall) if (portrait) (heightDp * 0.54f).coerceAtMost(80f * textScale) else heightDp else 0f
    val artHeight = if (!compact && !tall && portrait) heightDp - textHeight else heightDp
    c.save()
    c.clipRect(0f, 0f, clipWidth, artHeight)
    c.scale(clipWidth / 360f, artHeight / 270f)
    // Compact and split cards draw a single centred subject, portrait cards draw the full scene,
    // and panorama is never isolated.
    Painter(c, scene, aspect = clipWidth / 360f / (artHeight / 270f)).draw(!tall && (compact || split))
    c.restore()
    if (!compact && !tall) {
      val dark = scene.night || options.theme == WindowTheme.NIGHT
      val paperColor = if (dark) 0xFF202E32.toInt() else 0xFFF6F1E5.toInt()
      val inkColor = if (dark) 0xFFFFFFFF.toInt() else if (options.highContrast) 0xFF000000.toInt() else 0xFF303B35.toInt()
      val bandStart = if (split) clipWidth else 0f
      // Portrait widgets put the text band below the art; otherwise it spans the full height.
      val bandTop = if (portrait) artHeight else 0f
      val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = paperColor
        // Opacity is multiplied by 2.55, so an opacity of 100 maps to alpha 255; high contrast
        // forces a fully opaque band.
        alpha = if (options.highContrast) 255 else (options.opacity * 2.55).roundToInt()
      }
      c.drawRect(bandStart, bandTop, widthDp, heightDp, paint)
      val textWidth = max(1f, widthDp - bandStart - textPadding * 2f)
      // The first text line starts at most 10 dp below the band top, whatever the padding.
      var y = bandTop + textPadding.coerceAtMost(10f)
      // Lays out value at the running y and advances y by its height plus a 4 dp gap. It draws
      // nothing and returns false if less than about 0.9 of a line remains, or if the laid-out
      // block would overflow. The results are ignored, so a later, smaller line can still fit
      // after a skipped one.
      fun text(value: String, base: Float, maxLines: Int, serif: Boolean): Boolean {
        val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
          color = inkColor
          textSize = base * textScale
          typeface = Typeface.create(if (serif) "serif" else "sans-serif", Typeface.NORMAL)
        }
        val available = heightDp - y - textPadding.coerceAtMost(8f)
        if (available < textPaint.fontSpacing * 0.9f) return false
        // Lines that fit at the configured percent spacing, at least 1 and at most maxLines.
        // Example: 60 dp available, fontSpacing 20 and lineSpacing 120 give 60 / 24 = 2.5, so 2
        // lines.
        val lines = maxLines.coerceAtMost(max(1, (available / (textPaint.fontSpacing * options.lineSpacing / 100f)).toInt()))
        val layout = StaticLayout.Builder.obtain(value, 0, value.length, textPaint, textWidth.roundToInt()).setAlignment(Layout.Alignment.ALIGN_NORMAL).setIncludePad(false).setLineSpacing(0f, options.lineSpacing / 100f).setMaxLines(lines).setEllipsize(TextUtils.TruncateAt.END).build()
        // Even a single line can exceed the space once spacing and metrics are applied, so the
        // built layout is checked again.
        if (layout.height > available) return false
        c.save()
        c.translate(bandStart + textPadding, y)
        layout.draw(c)
        c.restore()
        y += layout.height + 4f
        return true
      }
      // Calls run in priority order, so the title claims space first. Subtitle and letter appear
      // only in portrait, and are dropped at larger text scales where they would crowd out the
      // title.
      text(scene.title, if (portrait) 16f else 15f, if (portrait) 2 else 1, true)
      if (portrait && textScale < 1.45f) text(scene.subtitle, 10f, 1, false)
      if (portrait && (widthDp >= 250f || scene.mode == WindowMode.DAYLIGHT) && textScale < 1.3f) text(scene.letter, 11f, 2, false)
      // The date line gets an extra prefix when options.frozenAt is set and always ends with the
      // calendar term name.
      if (options.showDate) text((if (options.frozenAt != null) "固定 · " else "") + "${scene.date.monthValue}月${scene.date.dayOfMonth}日  ·  ${scene.calendar.term.name}", 10f, 1, false)
    }
    return bitmap
  }

  /**
   * Per-channel linear mix that drops alpha, so the result is opaque; t = 0 gives a and t = 1
   * gives b. Example: black and white at 0.5 give 127.5, which rounds to 128 grey.
   */
  private fun blend(a: Int, b: Int, t: Float): Int = Color.rgb((Color.red(a) * (1 - t) + Color.red(b) * t).roundToInt().coerceIn(0, 255), (Color.green(a) * (1 - t) + Color.green(b) * t).roundToInt().coerceIn(0, 255), (Color.blue(a) * (1 - t) + Color.blue(b) * t).roundToInt().coerceIn(0, 255))

  /**
   * Holds the colours and the single Paint used for one render; every drawing helper reconfigures
   * that shared paint through color() before drawing.
   */
  private class Painter(val c: Canvas, val scene: Scene, val aspect: Float = 1f) {
    val o = scene.options
    // scene.colors must hold at least three entries, read here as primary, secondary and tertiary.
    val primary = scene.colors[0].argb.toInt()
    val secondary = scene.colors[1].argb.toInt()
    val tertiary = scene.colors[2].argb.toInt()
    val night = scene.night || o.theme == WindowTheme.NIGHT
    val ink = if (night) 0xFFE5DDC8.toInt() else 0xFF435347.toInt()
    // By day the paper is a cream tinted 3.5% toward the primary colour; at night it is a fixed
    // dark tone.
    val paper = if (night) 0xFF24363C.toInt() else blend(0xFFFAF7EF.toInt(), primary, 0.035f)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    // Largest extent that still fits vertically after aspect correction. Aspect 1.5 gives 270 /
    // 1.5 = 180, while aspect 0.5 gives 540, capped at 360. arrangementFit further caps
    // multi-object layouts at 260.
    val fit = minOf(360f, 270f / aspect)
    val arrangementFit = minOf(fit, 260f)
    // Resets shader, colour filter, colour, alpha, style and stroke, but not text size or
    // typeface. A positive stroke selects STROKE style and zero selects FILL; alpha is clamped to
    // 0..255.
    fun color(value: Int, alpha: Int = 255, stroke: Float = 0f) {
      paint.shader = null
      paint.colorFilter = null
      paint.color = value
      paint.alpha = alpha.coerceIn(0, 255)
      paint.style = if (stroke > 0f) Paint.Style.STROKE else Paint.Style.FILL
      paint.strokeWidth = stroke
      paint.strokeCap = Paint.Cap.ROUND
      paint.strokeJoin = Paint.Join.ROUND
    }
    fun oval(x: Float, y: Float, rx: Float, ry: Float, col: Int, alpha: Int = 255) { color(col, alpha); c.drawOval(x - rx, y - ry, x + rx, y + ry, paint) }
    fun line(x: Float, y: Float, xx: Float, yy: Float, col: Int = ink, width: Float = 1f, alpha: Int = 255) { color(col, alpha, width); c.drawLine(x, y, xx, yy, paint) }
    fun path(col: Int, alpha: Int = 255, stroke: Float = 0f, block: (android.graphics.Path) -> Unit) { color(col, alpha, stroke); val p = android.graphics.Path(); block(p); c.drawPath(p, paint) }

    fun draw(isolated: Boolean = false) {
      // The background carries the opacity option, so a low opacity lets whatever lies beneath the
      // bitmap show through.
      color(paper, (o.opacity * 2.55f).roundToInt())
      c.drawRect(0f, 0f, 360f, 270f, paint)
      if (isolated) {
        when (scene.mode) {
          WindowMode.COLOR -> oval(180f, 135f, fit * 0.33f, fit * 0.33f * aspect, primary)
          WindowMode.PALETTE -> swatches(true)
          WindowMode.MOON -> moon(180f, 135f, fit * 0.31f)
          else -> motif(scene.motif, 180f, 135f, fit * 0.88f / 200f)
        }
        texture()
        return
      }
      // Colour and palette modes always draw swatches with no atmosphere, whether or not isolated
      // is set.
      if (scene.mode == WindowMode.COLOR || scene.mode == WindowMode.PALETTE) { swatches(scene.mode == WindowMode.PALETTE); texture(); return }
      val panorama = scene.mode == WindowMode.PANORAMA
      c.save()
      // A panorama is panoramaCount screens wide, shifted left to show slice panoramaIndex. With
      // index 2 the shift is -720, so the visible 720..1080 range holds motifs 4 and 5 at x = 832
      // and 1017.
      if (panorama) c.translate(-o.panoramaIndex * 360f, 0f)
      atmosphere(if (panorama) 360f * o.panoramaCount else 360f, panorama)
      when (scene.mode) {
        WindowMode.MOON -> { moon(147f, 115f, fit * 0.23f); motif(Motifs.find("susuki")!!, 274f, 163f, arrangementFit * 0.62f / 200f) }
        WindowMode.DAYLIGHT -> sundial()
        WindowMode.GARDEN -> garden()
        WindowMode.STILL -> stillLife()
        WindowMode.PANORAMA -> {
          val season = scene.artCalendar.season
          val seasonMotifs = when (season) {
            Season.SPRING -> listOf("sakura", "yanagi", "nanohana", "ume")
            Season.SUMMER -> listOf("ayame", "take", "ajisai", "hasu")
            Season.AUTUMN -> listOf("susuki", "kiku", "momiji", "hagi")
            Season.WINTER -> listOf("matsu", "tsubaki", "nanten", "suisen")
          }
          // The offset comes from panoramaSeed when non-zero, otherwise from panoramaGroup.
          // floorMod keeps the index non-negative for negative seeds; with 4 motifs, i = 0 and
          // seed 5 pick index 1.
          val seed = scene.arrangementSeed + (o.panoramaSeed.takeIf { it != 0 } ?: o.panoramaGroup) * 719L
          repeat(o.panoramaCount * 2) { i ->
            val item = if (o.motifId == "auto") Motifs.find(seasonMotifs[Math.floorMod(i + seed, seasonMotifs.size.toLong()).toInt()])!! else scene.motif
            val y = 147f + (kotlin.math.sin(i * 1.4f) * 13f)
            // Motifs sit 185 units apart, two per screen, bobbing ±13 units in y; scale cycles
            // through 0.67, 0.72 and 0.77 of fit.
            motif(item, 92f + i * 185f, y, fit * (0.67f + (i % 3) * 0.05f) / 200f)
          }
        }
        else -> { val rail = ((360f - fit * 0.94f) / 2f - 12f).coerceIn(0f, 32f); motif(scene.motif, 180f + rail, 137f, fit * 0.94f / 200f) }
      }
      c.restore()
      texture()
    }

    // world is the width the horizon curves span: one screen, or the whole panorama strip.
    fun atmosphere(world: Float, panoramic: Boolean) {
      val alpha = (o.opacity * 2.55f).roundToInt()
      if (night) {
        // Night adds a small moon, unless the mode already draws one, plus three faint star dots;
        // by day a pale primary disc at 12% of the opacity alpha stands in for it.
        if (scene.mode != WindowMode.MOON) moon(65f, 67f, fit * 0.07f)
        listOf(32f to 108f, 126f to 39f, 300f to 40f).forEach { (x, y) -> oval(x, y, 0.55f, 0.55f * aspect, ink, alpha / 3) }
      } else if (scene.mode != WindowMode.MOON && scene.mode != WindowMode.DAYLIGHT) {
        oval(109f, 117f, fit * 0.27f, fit * 0.27f * aspect, primary, (alpha * 0.12f).toInt())
      }
      if (panoramic || scene.mode == WindowMode.GARDEN) {
        val horizon = blend(paper, secondary, 0.17f)
        path(horizon, alpha) { p -> p.moveTo(0f, 233f); p.cubicTo(world * 0.23f, 192f, world * 0.56f, 261f, world, 218f); p.lineTo(world, 270f); p.lineTo(0f, 270f); p.close() }
        path(ink, alpha / 6, 0.45f) { p -> p.moveTo(0f, 245f); p.cubicTo(world * 0.25f, 219f, world * 0.7f, 259f, world, 231f) }
      }
      if (scene.mode !in listOf(WindowMode.PANORAMA, WindowMode.MOON, WindowMode.DAYLIGHT)) {
        // Three small colour chips sit at the bottom left, one for each scene colour.
        listOf(primary, secondary, tertiary).forEachIndexed { i, col -> color(col, (alpha * 0.75f).toInt()); c.drawRect(30f + i * 11, 224f, 37f + i * 11, 238f, paint) }
      }
    }

    fun texture() {
      if (o.paper == PaperStyle.CUTOUT) return
      val random = Random(1234)
      repeat(850) { val x = random.nextFloat() * 360f; val y = random.nextFloat() * 270f; line(x, y, x + random.nextFloat() * 1.3f + 0.2f, y + random.nextFloat() * 0.3f, ink, 0.28f, (o.opacity * 0.10f).toInt()) }
      if (o.paper == PaperStyle.PRINT) repeat(136) { i -> val y = i * 2f; line(0f, y, 360f, y + 0.25f, ink, 0.25f, (o.opacity * 0.06f).toInt()) }
    }

    // The vertical scale is multiplied by aspect so motif art keeps its proportions. Callers
    // express scale as a fraction of fit divided by 200.
    fun motif(m: Motif, x: Float, y: Float, scale: Float) {
      c.save(); c.translate(x, y); c.scale(scale, aspect * scale)
      when {
        // Procedural ids are drawn in code here, and BLOOM scenes below bloom 4 show buds. All
        // others use MotifArtwork with a tint, and at bloom 9 or more they also get bloom - 6
        // fallen petals, three at bloom 9.
        m.id in MotifArtwork.proceduralIds -> ornament(m.id)
        scene.mode == WindowMode.BLOOM && scene.bloom < 4 -> buds(m)
        else -> { MotifArtwork.draw(c, m.id, o.paper, night, if (night) blend(primary, 0xFFF0E0B8.toInt(), 0.55f) else blend(primary, ink, 0.20f)); if (scene.mode == WindowMode.BLOOM && scene.bloom >= 9) fallenPetals(m) }
      }
      c.restore()
    }

    fun ornament(id: String) {
      val tone = if (night) blend(primary, ink, 0.55f) else blend(primary, ink, 0.42f)
      // Each ornament is drawn around the origin in the motif's local units, and an unknown id
      // draws nothing. tsuki disables the moon's own aspect correction because motif() has already
      // applied it.
      when (id) {
        "ame" -> { repeat(7) { i -> val x = -63f + i * 21f; val y = -72f + (i % 3) * 17f; line(x, y, x - 16f, y + 72f, tone, 0.55f, 90); c.save(); c.translate(x - 19f, y + 85f); c.rotate(13f); path(tone, 155) { p -> p.moveTo(0f, -13f); p.cubicTo(-4f, -4f, -9f, 3f, -7f, 8f); p.cubicTo(-3f, 16f, 7f, 13f, 7f, 5f); p.quadTo(6f, -1f, 0f, -13f); p.close() }; path(paper, 190, 0.75f) { p -> p.moveTo(-4f, 1f); p.quadTo(-7f, 8f, -2f, 10f) }; c.restore() } ; color(tone, 95, 0.65f); c.drawOval(-43f, 68f, 47f, 77f, paint); c.drawOval(-28f, 64f, 29f, 81f, paint) }
        "kumo" -> repeat(3) { i -> val x = -46f + i * 43f; val stretch = if (i == 1) -15f else 10f; path(tone, 215 - i * 15, 1.3f) { p -> p.moveTo(-80f + stretch, x + 19f); p.lineTo(61f + stretch, x + 19f); p.cubicTo(99f + stretch, x + 17f, 80f + stretch, x - 8f, 52f + stretch, x - 3f); p.cubicTo(49f + stretch, x - 27f, 8f + stretch, x - 32f, -3f + stretch, x - 8f); p.cubicTo(-27f + stretch, x - 19f, -46f + stretch, x - 9f, -44f + stretch, x + 3f); p.lineTo(-73f + stretch, x + 3f) }; path(tone, 190, 0.95f) { p -> p.moveTo(-33f + stretch, x + 10f); p.lineTo(37f + stretch, x + 10f); p.quadTo(52f + stretch, x + 10f, 50f + stretch, x + 3f) } }
        "nami" -> { c.save(); c.clipRect(-88f, -72f, 88f, 77f); repeat(5) { row -> repeat(5) { col -> val x = -132f + col * 66f + if (row % 2 == 0) 0f else 33f; val y = -65f + row * 34f; repeat(5) { spiral -> color(tone, if (spiral == 4) 235 else 205, if (spiral == 4) 1.6f else 0.95f); val r = 6f + spiral * 6f; c.drawArc(x - r, y - r, x + r, y + r, 180f, 180f, false, paint) } } }; c.restore() }
        "yuki" -> repeat(6) { i -> c.save(); c.rotate(i * 60f); line(0f, 0f, 0f, -80f, tone, 1.5f, 230); repeat(4) { j -> val y = -16f - j * 16f; val w = if (j == 3) 9f else 14f; line(0f, y, -w, y - w, tone, 1.05f, 215); line(0f, y, w, y - w, tone, 1.05f, 215) }; path(tone, 140, 0.6f) { p -> p.moveTo(0f, -21f); p.lineTo(12f, -7f); p.lineTo(0f, 0f) }; oval(0f, -82f, 1.4f, 1.4f, tone, 180); c.restore() }
        "tsuki" -> moon(0f, 0f, 67f, correct = false)
      }
    }

    // Any id not listed falls back to the last colour.
    fun flowerColor(m: Motif) = when (m.id) { "suzuran", "suisen", "kiku" -> 0xFFE9DEBA.toInt(); "tanpopo", "himawari", "kinmokusei", "nanohana" -> 0xFFD5AC55.toInt(); "ajisai", "asagao", "fuji", "ayame", "kikyo" -> 0xFF8C8AA9.toInt(); "tsubaki" -> 0xFFAD5147.toInt(); else -> 0xFFD7A5AE.toInt() }

    // Draws a stem with five alternating side shoots, each ending in a closed bud. Bud width is
    // 5.5 + 1.5 * bloom, so bloom 0 gives 5.5 and bloom 3 gives 10. The listed curved species get
    // thicker branches and, except tsubaki, no leaves.
    fun buds(m: Motif) {
      val leaf = if (night) 0xFF9FA58B.toInt() else 0xFF687E63.toInt(); val branch = if (night) 0xFFC7B99E.toInt() else 0xFF76634E.toInt(); val flower = flowerColor(m); val curved = m.id in listOf("sakura", "ume", "tsubaki", "fuji")
      path(branch, 230, if (curved) 2.1f else 1.2f) { p -> p.moveTo(-38f, 90f); p.cubicTo(-20f, 50f, 3f, -8f, 28f, -88f) }
      // side alternates left and right while shoots climb 29 units and step 12 units right each
      // time, starting at (-25, 56).
      repeat(5) { k -> val side = if (k % 2 == 0) -1 else 1; val y = 56f - k * 29f; val x = -25f + k * 12f; val tx = x + side * (25f + k * 3f); val ty = y - 23f; path(branch, 230, if (curved) 1.2f else 0.8f) { p -> p.moveTo(x, y); p.quadTo(tx, y - 6f, tx, ty) }; c.save(); c.translate(tx, ty); c.rotate(side * 26f); val petalWidth = 5.5f + scene.bloom * 1.5f; path(flower) { p -> p.moveTo(0f, 6f); p.cubicTo(-petalWidth * 1.4f, -2f, -petalWidth, -petalWidth * 1.8f, 0f, -petalWidth * 2.1f); p.cubicTo(petalWidth, -petalWidth * 1.8f, petalWidth * 1.4f, -2f, 0f, 6f); p.close() }; repeat(3) { petal -> path(blend(flower, branch, 0.4f), 100, 0.45f) { p -> p.moveTo((petal - 1) * 1.3f, 5f); p.quadTo((petal - 1) * petalWidth, -petalWidth * 0.8f, 0f, -petalWidth * 1.8f) } }; path(leaf, 225) { p -> p.moveTo(-petalWidth * 0.8f, -2f); p.quadTo(-2f, 9f, 0f, 8f); p.quadTo(4f, 8f, petalWidth * 0.8f, -2f); p.lineTo(0f, 4f); p.close() }; c.restore()
        if (!curved || m.id == "tsubaki") { c.save(); c.translate(x, y + 9f); c.rotate(if (side > 0) 155f else -20f); path(leaf) { p -> p.moveTo(0f, 0f); p.cubicTo(15f, -12f, 36f, -9f, 45f, 0f); p.cubicTo(26f, 10f, 11f, 10f, 0f, 0f); p.close() }; path(blend(leaf, paper, 0.45f), 190, 0.55f) { p -> p.moveTo(1f, 0f); p.quadTo(25f, -1f, 42f, 0f) }; repeat(4) { vein -> line(8f + vein * 8f, 0f, 14f + vein * 8f, -5f, paper, 0.4f, 75); line(8f + vein * 8f, 0f, 13f + vein * 8f, 5f, paper, 0.4f, 75) }; c.restore() }
      }
    }

    fun fallenPetals(m: Motif) { val flower = flowerColor(m); repeat(scene.bloom - 6) { i -> c.save(); c.translate(-69f + i * 22f, 83f + kotlin.math.sin(i * 1.7f) * 9f); c.rotate(i * 53f); path(flower, 220) { p -> p.moveTo(-5f, 0f); p.cubicTo(-4f, -6f, 8f, -7f, 10f, -1f); p.quadTo(6f, 8f, -5f, 0f); p.close() }; path(blend(flower, ink, 0.3f), 115, 0.4f) { p -> p.moveTo(-4f, 0f); p.quadTo(2f, -1f, 8f, 0f) }; c.restore() } }

    fun moon(x: Float, y: Float, r: Float, correct: Boolean = true) {
      // Scales about the centre so the disc stays round; correct = false is for callers whose
      // canvas already carries the aspect correction.
      c.save(); c.translate(x, y); c.scale(1f, if (correct) aspect else 1f); c.translate(-x, -y)
      oval(x, y, r, r, blend(paper, ink, 0.12f))
      // Lit half-disc outline, then back along the terminator, an ellipse squashed by the phase angle.
      val angle = scene.moon.fraction * PI * 2; val direction = if (scene.moon.fraction < 0.5) 1f else -1f
      // Each half samples 97 points from -π/2 to π/2 in steps of π/96, first down the lit rim and
      // then back up the terminator.
      val moonPath = android.graphics.Path().apply { moveTo(x, y - r); repeat(97) { i -> val t = -PI / 2 + i * PI / 96.0; lineTo(x + (cos(t) * r).toFloat() * direction, y + (sin(t) * r).toFloat()) }; repeat(97) { i -> val t = -PI / 2 + (96 - i) * PI / 96.0; lineTo(x + (cos(angle) * cos(t) * r).toFloat() * direction, y + (sin(t) * r).toFloat()) }; close() }
      color(0xFFE5D6AB.toInt()); c.drawPath(moonPath, paint); c.restore()
    }

    fun swatches(three: Boolean) {
      if (!three) { oval(159f, 134f, fit * 0.38f, fit * 0.38f * aspect, primary); motif(scene.motif, 223f, 137f, fit * 0.65f / 200f); return }
      // Three rounded bars, each 86 units wide and 102 apart, span x 36..326.
      listOf(primary, secondary, tertiary).forEachIndexed { i, col -> color(col); c.drawRoundRect(36f + i * 102, 47f, 122f + i * 102, 218f, 3f, 3f, paint) }
    }

    fun garden() {
      // Three mounds sit at x = 68, 173 and 278; the seed mod 7 shifts the sine phase, so heights
      // vary by up to 5 units between scenes.
      repeat(3) { i -> val x = 68f + i * 105f; val wave = kotlin.math.sin((i + Math.floorMod(scene.arrangementSeed, 7)).toDouble()).toFloat() * 5f; val y = 223f - wave; path(blend(paper, ink, 0.28f)) { p -> p.moveTo(x - 28f, y); p.cubicTo(x - 36f, y - 20f, x - 6f, y - 34f, x + 12f, y - 20f); p.quadTo(x + 25f, y - 16f, x + 28f, y); p.close() }; path(blend(paper, secondary, 0.48f)) { p -> p.moveTo(x - 24f, y - 4f); p.quadTo(x - 16f, y - 16f, x - 8f, y - 8f); p.quadTo(x + 3f, y - 19f, x + 14f, y - 4f); p.close() } }
      motif(Motifs.find("take")!!, 274f, 127f, arrangementFit * 0.62f / 200f)
      motif(scene.motif, 142f, 135f, arrangementFit * 0.78f / 200f)
    }

    fun stillLife() {
      path(ink, (o.opacity * 0.30f).toInt(), 0.55f) { p -> p.moveTo(28f, 218f); p.lineTo(332f, 218f) }
      // Taking floorMod then % 2 reduces the seed to its parity, which picks one of two object
      // sets.
      val style = Math.floorMod(scene.arrangementSeed, 4) % 2
      motif(Motifs.find(if (style == 0) "ichirin" else "hanaike")!!, 120f, 133f, arrangementFit * 0.88f / 200f); motif(Motifs.find("hon")!!, 255f, 191f, arrangementFit * 0.48f / 200f); motif(Motifs.find(if (style == 0) "yunomi" else "chawan")!!, 252f, 151f, arrangementFit * 0.41f / 200f)
    }

    fun sundial() {
      color(ink, 75, 0.85f)
      c.drawArc(67f, 67f, 293f, 281f, 180f, 180f, false, paint)
      // Sun position along the arc, from sunrise on the left to sunset on the right.
      val now = scene.at.atZone(japanZone).toLocalTime().toSecondOfDay() / 60.0
      val progress = ((now - scene.sun.rise) / scene.sun.daylightMinutes).coerceIn(0.0, 1.0)
      val angle = Math.PI * (1.0 + progress)
      oval((180 + cos(angle) * 113).toFloat(), (174 + sin(angle) * 107).toFloat(), 12f, 12f * aspect, 0xFFC7A46A.toInt())
      line(49f, 179f, 311f, 179f, ink, 0.6f, 90)
      // color() does not touch text size or typeface, so both are set here explicitly for the
      // labels.
      color(ink); paint.textSize = 13f; paint.typeface = Typeface.create("serif", Typeface.NORMAL)
      c.drawText(scene.sun.riseLabel, 52f, 208f, paint); c.drawText(scene.sun.setLabel, 264f, 208f, paint)
    }
  }
}
