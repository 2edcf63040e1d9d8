/*
 * Composable that fills its area with the paper colour, scatters faint short strokes over it and
 * shows the susuki motif at the bottom-left. The motif comes from MotifArtwork.bitmap, so
 * MotifArtwork.initialize must already have run. quiet lowers the alpha of both the strokes and
 * the image.
 */
package net.evnobex.koyominomado.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import kotlin.random.Random

@Composable
fun PaperBackdrop(modifier: Modifier = Modifier, quiet: Boolean = false) {
    val susuki = remember { MotifArtwork.bitmap("susuki").asImageBitmap() }
    BoxWithConstraints(
        modifier.background(Paper).drawWithCache {
            // With a fixed seed, each rebuild of the draw cache at the same size reproduces
            // identical strokes instead of reshuffling the texture.
            val rng = Random(927)
            val step = 26.dp.toPx()
            // There is roughly one stroke per 26 dp square. At density 1, a 1040×520 px area gives
            // 540800/676 = 800 strokes, kept within 40–2200.
            val count = ((size.width * size.height) / (step * step)).toInt().coerceIn(40, 2200)
            val strokes = List(count) {
                val x = rng.nextFloat() * size.width
                val y = rng.nextFloat() * size.height
                val start = Offset(x, y)
                // Each stroke runs 2–6 dp downward and drifts up to ±1 dp sideways.
                val end = start + Offset(
                    (rng.nextFloat() - 0.5f) * 2.dp.toPx(),
                    (2f + rng.nextFloat() * 4f).dp.toPx()
                )
                start to end
            }
            onDrawBehind {
                strokes.forEach { (start, end) ->
                    drawLine(
                        Color(0xFF887C59).copy(alpha = if (quiet) .025f else .045f),
                        start, end, strokeWidth = .45f.dp.toPx()
                    )
                }
            }
        }
    ) {
        // The image side is 24% of the width, clamped to 100–230 dp and then capped at 65% of the
        // height. A 600×300 dp box gives 144 dp, while a 120 dp tall box gives 78 dp, below the
        // 100 dp floor.
        val outer = (maxWidth * .24f).coerceIn(100.dp, 230.dp).coerceAtMost(maxHeight * .65f)
        Image(
            susuki, null,
            Modifier.size(outer).align(Alignment.BottomStart),
            contentScale = ContentScale.Fit,
            alpha = if (quiet) .035f else .10f
        )
    }
}
