/*
 * Shows a preview of a window design at a given instant, one rendered bitmap per panel, laid out
 * as a grid scaled to fit the available box. Each panel gets a host size, and the panels are
 * rendered off the main thread inside produceState, which reruns whenever the design, time, font
 * scale or sizes change. Until matching bitmaps exist a placeholder text is shown. Column widths
 * and row heights come from the largest panel in each, and one shared scale keeps every panel in
 * proportion.
 */
package net.evnobex.koyominomado.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.evnobex.koyominomado.design.HostSize
import net.evnobex.koyominomado.design.WindowDesign
import net.evnobex.koyominomado.design.WindowRenderer

@Composable
fun ExampleArtwork(design: WindowDesign, at: Instant, modifier: Modifier, name: String, actualSize: HostSize? = null, panelSizes: Map<Int, HostSize> = emptyMap()) {
    val ctx = LocalContext.current
    val fontScale = LocalConfiguration.current.fontScale
    // Size precedence per panel is the entry in panelSizes, then actualSize, then the design's
    // frame size.
    val hostSizes = (0 until design.panelCount).map { i ->
        panelSizes[i] ?: actualSize ?: HostSize(design.frame.width, design.frame.height)
    }
    val bitmaps by produceState<List<Bitmap>?>(null, design, at, fontScale, hostSizes) {
        // Clearing first makes the placeholder show while a rerun renders, instead of bitmaps from
        // the previous keys.
        value = null
        // Rendering runs on the Default dispatcher, and produceState cancels this producer and
        // starts a new one when any key changes.
        value = withContext(Dispatchers.Default) {
            hostSizes.mapIndexed { i, size ->
                WindowRenderer.render(ctx, design, size.width, size.height, at, i).bitmap
            }
        }
    }
    BoxWithConstraints(modifier.background(Line.copy(alpha = .35f), RoundedCornerShape(12.dp)).padding(8.dp), contentAlignment = Alignment.Center) {
        // Bitmaps still held for a design with another panel count wait for the new ones.
        val imgs = bitmaps?.takeIf { it.size == hostSizes.size }
        if (imgs == null) Text("見本を準備中", color = Muted, fontSize = 12.sp) else {
            // Panels are indexed row-major as row * groupColumns + column, and each column is as
            // wide as its widest panel.
            val widths = (0 until design.groupColumns).map { c -> (0 until design.groupRows).maxOf { r -> hostSizes[r * design.groupColumns + c].width } }
            val heights = (0 until design.groupRows).map { r -> (0 until design.groupColumns).maxOf { c -> hostSizes[r * design.groupColumns + c].height } }
            // Three dp of gap per gap between cells is taken off before dividing. For example,
            // with maxWidth 303, two columns of 200 and 100, and a height ratio of at least 1, the
            // scale is (303 - 3) / 300 = 1. The floor of 0.001 keeps sizes positive when the box
            // is smaller than the gaps.
            val scale = min((maxWidth.value - 3f * (design.groupColumns - 1)) / widths.sum(), (maxHeight.value - 3f * (design.groupRows - 1)) / heights.sum()).coerceAtLeast(0.001f)
            Column(
                Modifier.width((widths.sum() * scale + 3f * (design.groupColumns - 1)).dp).height((heights.sum() * scale + 3f * (design.groupRows - 1)).dp),
                verticalArrangement = Arrangement.spacedBy(3.dp)
            ) {
                for (row in 0 until design.groupRows) Row(Modifier.fillMaxWidth().height((heights[row] * scale).dp), horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.Top) {
                    for (column in 0 until design.groupColumns) {
                        val i = row * design.groupColumns + column
                        Box(Modifier.width((widths[column] * scale).dp).fillMaxHeight(), contentAlignment = Alignment.Center) {
                            Image(
                                imgs[i].asImageBitmap(),
                                if (design.panelCount > 1) "$name ${i + 1}枚目" else "$name の見本",
                                Modifier.size(width = (hostSizes[i].width * scale).dp, height = (hostSizes[i].height * scale).dp),
                                contentScale = ContentScale.Fit
                            )
                        }
                    }
                }
            }
        }
    }
}
