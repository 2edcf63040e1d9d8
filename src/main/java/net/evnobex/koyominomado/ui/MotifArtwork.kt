/*
 * Loads PNG motif illustrations from the app's assets, keeps them in an LRU cache limited by byte
 * size, and draws them onto a Canvas recoloured for a paper style and day or night. initialize
 * must run before bitmap or draw, because assets is lateinit and reading it earlier throws.
 * bitmap, clear and cachedBytes are synchronized on the object, so the cache can be shared across
 * threads. draw fetches through bitmap and then picks a colour filter for the style.
 */
package net.evnobex.koyominomado.ui

import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.RectF
import android.util.LruCache
import net.evnobex.koyominomado.data.PaperStyle

object MotifArtwork {
    private lateinit var assets: AssetManager

    val proceduralIds = setOf("ame", "nami", "kumo", "yuki", "tsuki")
    /**
     * The limit is one sixteenth of the maximum heap, clamped to 4–12 MiB. For example, a 256 MiB
     * heap gives 16 MiB, which is clamped to 12 MiB, and a 96 MiB heap gives 6 MiB.
     */
    private val limit = (Runtime.getRuntime().maxMemory() / 16L).toInt().coerceIn(4 * 1024 * 1024, 12 * 1024 * 1024)
    private val cache = object : LruCache<String, Bitmap>(limit) {
        // Counting allocationByteCount makes the limit a byte budget rather than an entry count. A
        // 512×512 ARGB_8888 bitmap costs 1 MiB.
        override fun sizeOf(key: String, value: Bitmap) = value.allocationByteCount
    }

    fun initialize(value: AssetManager) { assets = value }

    @Synchronized
    fun bitmap(id: String): Bitmap {
        cache[id]?.let { return it }
        val options = BitmapFactory.Options().apply {
            inPreferredConfig = Bitmap.Config.ARGB_8888
            inScaled = false
        }
        val value = assets.open("motifs/$id.png").use { BitmapFactory.decodeStream(it, null, options) }
            ?: throw IllegalArgumentException("Invalid packaged illustration: $id")
        check(value.width <= 512 && value.height <= 512) { "Artwork exceeds decode budget: $id" }
        cache.put(id, value)
        return value
    }

    @Synchronized
    fun clear() = cache.evictAll()

    @Synchronized
    fun cachedBytes(): Int = cache.size()

    fun cacheLimitBytes(): Int = limit

    fun draw(canvas: Canvas, id: String, paper: PaperStyle, night: Boolean, accent: Int) {
        val bitmap = bitmap(id)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        // The bitmap is stretched into a fixed 200-unit square centred on the origin whatever its
        // aspect ratio, so callers position and scale the canvas first.
        val rect = RectF(-100f, -100f, 100f, 100f)
        when (paper) {
            PaperStyle.PRINT -> {
                val inkColor = if (night) Color.rgb(0xaa, 0xb9, 0xa9) else Color.rgb(0x30, 0x41, 0x37)
                val paperColor = if (night) Color.rgb(0xf0, 0xe3, 0xc3) else Color.rgb(0xe5, 0xd9, 0xb5)
                // Maps luminance onto a gradient from the ink colour to the paper colour
                paint.colorFilter = ColorMatrixColorFilter(floatArrayOf(
                    .213f * red(paperColor, inkColor), .715f * red(paperColor, inkColor), .072f * red(paperColor, inkColor), 0f, Color.red(inkColor).toFloat(),
                    .213f * green(paperColor, inkColor), .715f * green(paperColor, inkColor), .072f * green(paperColor, inkColor), 0f, Color.green(inkColor).toFloat(),
                    .213f * blue(paperColor, inkColor), .715f * blue(paperColor, inkColor), .072f * blue(paperColor, inkColor), 0f, Color.blue(inkColor).toFloat(),
                    0f, 0f, 0f, 1f, 0f
                ))
            }
            PaperStyle.CUTOUT -> {
                canvas.save()
                canvas.translate(1.2f, 2f)
                // SRC_IN keeps only the bitmap's alpha shape, so this pass draws a flat offset
                // shadow. restore undoes the translate before the main pass, which is tinted with
                // accent.
                paint.colorFilter = PorterDuffColorFilter(if (night) 0x40000000 else 0x1A40362B, PorterDuff.Mode.SRC_IN)
                canvas.drawBitmap(bitmap, null, rect, paint)
                canvas.restore()
                paint.colorFilter = PorterDuffColorFilter(accent, PorterDuff.Mode.SRC_IN)
            }
            // By day washi applies no filter. At night the channels are dimmed and lifted
            // slightly, so a white red channel becomes 255·0.88 + 9 ≈ 233.
            PaperStyle.WASHI -> if (night) paint.colorFilter = ColorMatrixColorFilter(floatArrayOf(
                .88f, 0f, 0f, 0f, 9f,
                0f, .91f, 0f, 0f, 10f,
                0f, 0f, .94f, 0f, 12f,
                0f, 0f, 0f, 1f, 0f
            ))
        }
        canvas.drawBitmap(bitmap, null, rect, paint)
    }

    /**
     * Gives the per-unit-luminance gain from b to a, which is negative when a is darker than b.
     */
    private fun red(a: Int, b: Int) = (Color.red(a) - Color.red(b)) / 255f
    private fun green(a: Int, b: Int) = (Color.green(a) - Color.green(b)) / 255f
    private fun blue(a: Int, b: Int) = (Color.blue(a) - Color.blue(b)) / 255f
}
