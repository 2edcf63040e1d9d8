/*
 * Sets the app's light look for Jetpack Compose: a fixed palette, a Material 3 theme built from
 * it, and small composables for titles, labels, panels, entry artwork and line icons. KoyomiTheme
 * feeds the palette into MaterialTheme's color roles, but the other composables here take palette
 * constants directly instead of reading the theme. EntryArt picks either a flat color block or a
 * seasonal picture, and LineIcon draws each Mark on a 24-unit grid.
 */
package net.evnobex.koyominomado.ui

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.evnobex.koyominomado.R
import net.evnobex.koyominomado.data.Entry

val Ink = Color(0xFF303C32)
val Moss = Color(0xFF526C54)
val Muted = Color(0xFF626A5E)
val Paper = Color(0xFFFAF8F1)
val Line = Color(0xFFDEDFD3)

/**
 * Maps the palette onto Material roles; secondaryContainer, surfaceVariant and outline are literal
 * colors outside the named palette.
 */
@Composable
fun KoyomiTheme(content: @Composable () -> Unit) = MaterialTheme(
    colorScheme = lightColorScheme(
        primary = Moss,
        onPrimary = Color.White,
        secondaryContainer = Color(0xFFE4EBD9),
        onSecondaryContainer = Ink,
        surface = Paper,
        onSurface = Ink,
        background = Paper,
        onBackground = Ink,
        surfaceVariant = Color(0xFFF0F0E6),
        onSurfaceVariant = Muted,
        outline = Color(0xFF969D90),
        outlineVariant = Line
    ),
    content = content
)

@Composable
fun EditorialTitle(text: String, modifier: Modifier = Modifier) = Text(
    text, modifier, color = Ink, fontSize = 27.sp, fontFamily = FontFamily.Serif, lineHeight = 38.sp
)

@Composable
internal fun LineIcon(mark: Mark, modifier: Modifier = Modifier, color: Color = Moss) = Canvas(
    modifier.size(22.dp)
) {
    // Icons are laid out on a 24x24 grid scaled to the canvas width.
    val u = size.width / 24f
    // Everything scales with u, so at a 48px-wide canvas u is 2 and strokes are 3.4px wide.
    val stroke = Stroke(1.7f * u, cap = StrokeCap.Round)
    // Uses the same width and round cap as stroke, so lines and paths match.
    fun line(x1: Float, y1: Float, x2: Float, y2: Float)=drawLine(color, Offset(x1 * u, y1 * u), Offset(x2 * u, y2 * u), 1.7f * u, cap = StrokeCap.Round)
    // Takes flat x,y pairs: the first pair moves the pen and each later pair draws a segment. The
    // path is never closed, so closed outlines such as SAVE repeat their start point.
    fun path(vararg p: Float){val path=Path();path.moveTo(p[0] * u, p[1] * u);for(i in 2 until p.size step 2)path.lineTo(p[i] * u, p[i + 1] * u);drawPath(path, color, style = stroke)}
    when(mark){
        // The arc sweeps 180° from 180° inside a 16x16 box at (4,2), giving the top half of a
        // circle from (4,10) to (20,10) that joins the two side lines.
        Mark.WINDOW->{path(4f, 21f, 4f, 10f);drawArc(color, 180f, 180f, false, Offset(4f * u, 2f * u), size = Size(16f * u, 16f * u), style = Stroke(1.7f * u));path(20f, 10f, 20f, 21f, 4f, 21f);line(12f, 3f, 12f, 21f);line(4f, 13f, 20f, 13f)}
        Mark.BOOK->path(12f, 5f, 4f, 3f, 4f, 19f, 12f, 21f, 20f, 19f, 20f, 3f, 12f, 5f, 12f, 21f)
        Mark.SAVE->path(6f, 3f, 18f, 3f, 18f, 21f, 12f, 17f, 6f, 21f, 6f, 3f)
        Mark.TUNE->{line(5f, 3f, 5f, 21f);line(12f, 3f, 12f, 21f);line(19f, 3f, 19f, 21f);line(2f, 8f, 8f, 8f);line(9f, 16f, 15f, 16f);line(16f, 10f, 22f, 10f)}
        Mark.BACK->{path(14f, 5f, 7f, 12f, 14f, 19f);line(7f, 12f, 21f, 12f)}
        Mark.ARROW->path(9f, 5f, 16f, 12f, 9f, 19f)
        Mark.SEARCH->{drawCircle(color, 6f * u, Offset(10f * u, 10f * u), style = Stroke(1.7f * u));line(15f, 15f, 21f, 21f)}
        Mark.PLUS->{line(12f, 4f, 12f, 20f);line(4f, 12f, 20f, 12f)}
        Mark.CLOSE->{line(5f, 5f, 19f, 19f);line(19f, 5f, 5f, 19f)}
    }
}

/**
 * Months 3–5, 6–8 and 9–11 map to spring, summer and autumn; every other value, including 12, 1,
 * 2, 0 or 13, falls to winter.
 */
@DrawableRes fun seasonArt(month: Int): Int = when(month){
    in 3..5->R.drawable.scene_spring
    in 6..8->R.drawable.scene_summer
    in 9..11->R.drawable.scene_autumn
    else->R.drawable.scene_winter
}

/**
 * A non-null entry.color is read as an ARGB Int and fills a plain Box. Otherwise the picture
 * follows the entry's own month, falling back to the caller's month, and is cropped to fill with
 * no content description.
 */
@Composable fun EntryArt(entry: Entry, month: Int, modifier: Modifier = Modifier){entry.color?.let{Box(modifier.background(Color(it)))} ?: Image(painterResource(seasonArt(entry.month ?: month)), null, modifier, contentScale = ContentScale.Crop)}
@Composable
fun SectionLabel(text: String) {
    Text(text, color = Muted, fontSize = 12.sp, letterSpacing = 1.sp)
}

/**
 * Clipping comes before background so the fill takes the rounded corners, and padding then insets
 * the content by 20dp.
 */
@Composable
fun SoftPanel(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) =
    Column(
        modifier.clip(RoundedCornerShape(22.dp)).background(Color(0xFFF0F0E6)).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = content
    )
