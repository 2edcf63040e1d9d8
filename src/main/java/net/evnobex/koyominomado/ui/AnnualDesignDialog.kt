package net.evnobex.koyominomado.ui

import android.content.Context
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.ProduceStateScope
import java.time.Instant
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

private suspend fun ProduceStateScope<RenderedWindow?>.previewWindow(
    context: Context,
    design: WindowDesign,
    dimensions: HostSize,
    at: Instant?,
    panel: MutableIntState,
    multiplier: MutableFloatState,
) {
    // Rendering runs on the Default dispatcher, and only the finished window is assigned to the
    // produced state.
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
     * Sets count each micro-season and solar-term index once, however many days share it, so the
     * totals are distinct counts.
     */
    val microsSeen = LinkedHashSet<Int>()
    val termsSeen = LinkedHashSet<Int>()
    val days = ArrayList<CheckedDay>(dates.size)
    dates.forEachIndexed { i, instant ->
        ensureActive()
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
        // Each day's bitmap is freed as soon as its warnings and description length are kept, so a
        // full year never holds more than one rendered bitmap.
        rendered.bitmap.recycle()
        // Counts finished days, running from 1 to dates.size, so progress reaches the list size
        // only after the last render.
        progress.intValue = i + 1
    }
    return YearCheck(days, microsSeen.size, termsSeen.size)
}
