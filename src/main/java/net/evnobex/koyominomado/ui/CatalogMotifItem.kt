/*
 * Draws one cell of a lazy grid of motifs. It resolves a daytime scene in mark mode for the motif
 * at the given instant, paints it through SkyView above the motif name, and reports taps through
 * open. SkyView turns any scene into a bitmap from ScenePainter sized to the space it gets. The
 * resolved scene is remembered, so SceneResolver runs only when the motif or instant changes.
 */
package net.evnobex.koyominomado.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import net.evnobex.koyominomado.data.Lighting
import net.evnobex.koyominomado.data.Motif
import net.evnobex.koyominomado.data.Scene
import net.evnobex.koyominomado.data.SceneResolver
import net.evnobex.koyominomado.data.Season
import net.evnobex.koyominomado.data.WindowMode
import net.evnobex.koyominomado.data.WindowOptions

/**
 * items, the instant and the callback are fixed per instance; a new clock time needs a new
 * instance, because now also keys the remembered scene.
 */
internal class CatalogMotifItem(
    private val items: List<Motif>,
    private val now: Instant,
    private val open: (Motif) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, i: Int) {
        val motif = items[i]
        // Keyed on motif and now, so recompositions reuse the scene and a changed motif or instant
        // resolves a fresh one.
        val scene = remember(motif, now) {
            SceneResolver.resolve(
                WindowOptions(
                    mode = WindowMode.MARK,
                    lighting = Lighting.DAY,
                    // Colour id chosen by the motif's season
                    colorId = when (motif.season) {
                        // Each of the four seasons maps to exactly one id, so every motif of a
                        // season gets the same backdrop colour.
                        Season.SPRING -> "c4"
                        Season.SUMMER -> "c26"
                        Season.AUTUMN -> "c50"
                        Season.WINTER -> "c82"
                    },
                    motifId = motif.id,
                ),
                now,
            )
        }
        Surface(
            onClick = { open(motif) },
            shape = RoundedCornerShape(18.dp),
            color = Color(0xFFF0ECE2),
            content = {
                Column(Modifier.padding(6.dp)) {
                    // The motif is passed explicitly, so the painted subject is this cell's motif
                    // even if the resolved scene names another.
                    SkyView(WindowMode.MARK, scene, motif = motif, modifier = Modifier.fillMaxWidth().weight(4f))
                    Text(motif.name, fontSize = 11.sp, modifier = Modifier.fillMaxWidth().weight(1f), textAlign = TextAlign.Center)
                }
            },
        )
    }
}

/**
 * [scene] as [ScenePainter] draws it in [mode], with [motif] as its subject, filling the size
 * [modifier] gives; the mark mode draws the subject alone.
 */
@Composable
internal fun SkyView(mode: WindowMode, scene: Scene, motif: Motif = scene.motif, modifier: Modifier = Modifier) =
    // The picture is painted once per size, not on every draw.
    Spacer(modifier.drawWithCache {
        // copy replaces the scene's mode and motif with the arguments. Float sizes are truncated
        // to whole pixels, so 120.7 × 96.2 paints a 120 × 96 bitmap.
        val art = ScenePainter.art(scene.copy(mode = mode, motif = motif), size.width.toInt(), size.height.toInt(), mode == WindowMode.MARK).asImageBitmap()
        // The destination uses the same truncated size, so the bitmap is drawn at its own pixel
        // size without scaling.
        onDrawBehind { drawImage(art, dstSize = IntSize(size.width.toInt(), size.height.toInt())) }
    })
