/*
 * Runs a whole-year check of a window design and shows the result in a dialog. For each day of the
 * chosen year it builds an instant at noon Japan time, renders every one on Dispatchers.Default to
 * collect warnings and description lengths, and fills a progress bar while that runs. The panel
 * and multiplier states are read by both the yearly check and the single-day preview. Picking a
 * listed day, or the day with the longest text, starts a separate preview render of that day.
 */
package net.evnobex.koyominomado.ui

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.LocalDate
import java.time.Year
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import net.evnobex.koyominomado.data.SeasonCalendar
import net.evnobex.koyominomado.data.japanZone
import net.evnobex.koyominomado.design.HostSize
import net.evnobex.koyominomado.design.RenderedWindow
import net.evnobex.koyominomado.design.WindowDesign
import net.evnobex.koyominomado.design.WindowRenderer

/**
 * Publishes one rendered day as the produce-state value, passing 180 where the year check passes
 * 80; the caller only invokes it once a day has been picked.
 */
private suspend fun ProduceStateScope<RenderedWindow?>.previewWindow(
    context: Context,
    design: WindowDesign,
    dimensions: HostSize,
    at: Instant?,
    panel: MutableIntState,
    multiplier: MutableFloatState,
) {
    // The render runs off the main thread, and the result is assigned back in the producer
    // coroutine.
    value = withContext(Dispatchers.Default) {
        WindowRenderer.render(
            context,
            design,
            dimensions.width,
            dimensions.height,
            at!!,
            panel.intValue,
            multiplier.floatValue,
            180,
        )
    }
}

/** 年間チェックの集計。 */
private data class YearCheck(
    val days: List<CheckedDay>,
    val micros: Int,
    val terms: Int,
)

/**
 * 各日を描画して年間の整合チェックを行い、日ごとの警告・説明の長さと、
 * 現れた候・節気の数を集める。
 */
private suspend fun CoroutineScope.checkYear(
    dates: List<Instant>,
    context: Context,
    design: WindowDesign,
    dimensions: HostSize,
    panel: MutableIntState,
    multiplier: MutableFloatState,
    progress: MutableIntState,
): YearCheck {
    /**
     * The sets keep distinct indices, so a kō that spans five days adds one to the count, not
     * five.
     */
    val microsSeen = LinkedHashSet<Int>()
    val termsSeen = LinkedHashSet<Int>()
    val days = ArrayList<CheckedDay>(dates.size)
    /**
     * ensureActive lets a changed year, design or size cancel the loop between days instead of
     * finishing all of them.
     */
    dates.forEachIndexed { i, instant ->
        ensureActive()
        // Converting each noon instant back through japanZone gives the calendar day it was built
        // from.
        val date = instant.atZone(japanZone).toLocalDate()
        val calendarDay = SeasonCalendar.forDate(date)
        microsSeen += calendarDay.micro.index
        termsSeen += calendarDay.term.index
        val rendered = WindowRenderer.render(
            context,
            design,
            dimensions.width,
            dimensions.height,
            instant,
            panel.intValue,
            multiplier.floatValue,
            80,
        )
        days += CheckedDay(instant, rendered.warnings, rendered.description.length)
        // Only the warnings and the text length are kept, so each bitmap is freed right away
        // rather than holding 365 or 366 at once.
        rendered.bitmap.recycle()
        // Storing i + 1 means the last day sets progress to dates.size, which fills the bar
        // completely.
        progress.intValue = i + 1
    }
    return YearCheck(days, microsSeen.size, termsSeen.size)
}

/**
 * The year-long check: every day of a year is drawn at noon to find the days that leave something
 * out, counting the kō and solar terms the year passes; any listed day can be looked at.
 */
@Composable
internal fun AnnualDesignDialog(design: WindowDesign, initialPanel: Int, dimensions: HostSize, textMultiplier: Float, close: () -> Unit) {
    val context = LocalContext.current
    // Only the year survives configuration changes; the selected day, the list limit and the
    // progress start over.
    var year by rememberSaveable { mutableIntStateOf(LocalDate.now(japanZone).year) }
    val panel = remember { mutableIntStateOf(initialPanel) }
    val multiplier = remember { mutableFloatStateOf(textMultiplier) }
    val progress = remember { mutableIntStateOf(0) }
    var day by remember { mutableStateOf<Instant?>(null) }
    // The warned list starts at 10 rows and grows by 10 with each show-more tap.
    var limit by remember { mutableIntStateOf(10) }
    // This is rebuilt only when the year changes; a leap year gives 366 instants.
    val dates = remember(year) {
        (1..Year.of(year).length()).map { LocalDate.ofYearDay(year, it).atTime(12, 0).atZone(japanZone).toInstant() }
    }
    val check by produceState<YearCheck?>(null, design, dates, dimensions) {
        // Clearing to null first puts the progress bar back up while a new check runs.
        value = null
        value = withContext(Dispatchers.Default) { checkYear(dates, context, design, dimensions, panel, multiplier, progress) }
    }
    // A new day, design or size throws away the old preview before the new render starts.
    val preview by produceState<RenderedWindow?>(null, design, day, dimensions) {
        value = null
        if (day != null) previewWindow(context, design, dimensions, day, panel, multiplier)
    }
    val format = DateTimeFormatter.ofPattern("M月d日").withZone(japanZone)
    DesignerDialog("一年分を確かめる", close) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Changing the year clears the picked day, so no preview from the previous year stays
            // on screen.
            TextButton({ year -= 1; day = null }, content = AnnualDesignDialogSingletons.prevYear)
            Text("${year}年", Modifier.weight(1f), textAlign = TextAlign.Center)
            TextButton({ year += 1; day = null }, content = AnnualDesignDialogSingletons.nextYear)
        }
        val result = check
        if (result == null) {
            // For example, 183 of 366 days done gives a bar at 0.5.
            LinearProgressIndicator({ progress.intValue / dates.size.toFloat() }, Modifier.fillMaxWidth())
        } else {
            val warned = result.days.filter { it.warnings.isNotEmpty() }
            Text("${result.micros}候・${result.terms}節気 · 表示しきれない日 ${warned.size}日", fontSize = 13.sp)
            // maxByOrNull picks the first day with the longest description; if the list is empty
            // it clears the picked day instead.
            TextButton({ day = result.days.maxByOrNull { it.length }?.at }, content = AnnualDesignDialogSingletons.mostCharsDay)
            warned.take(limit).forEach { checked ->
                Text(
                    "${format.format(checked.at)}  ${checked.warnings.joinToString("、") { it.name }}",
                    fontSize = 12.sp,
                    modifier = Modifier.fillMaxWidth().clickable { day = checked.at }.padding(vertical = 4.dp),
                )
            }
            // With 23 warned days, two taps raise the limit to 30, show them all and hide the
            // button.
            if (warned.size > limit) TextButton({ limit += 10 }, content = AnnualDesignDialogSingletons.showMore)
        }
        // Nothing is shown until the preview render finishes; the date label also needs a picked
        // day.
        preview?.let { window ->
            day?.let { Text(format.format(it), color = Muted, fontSize = 12.sp) }
            Image(window.bitmap.asImageBitmap(), window.description, Modifier.fillMaxWidth().height(200.dp))
        }
    }
}
