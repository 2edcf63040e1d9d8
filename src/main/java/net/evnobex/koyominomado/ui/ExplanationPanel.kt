/*
 * Renders one explained entry as a column: label, optional swatch beside the title, reading and
 * period lines, explanation paragraphs, then link buttons for a source page, a calendar article
 * and a named-color article. Entry data comes in through explanation, value and design and is only
 * read. The three state holders are only written, from the article buttons' click handlers, so
 * whoever observes them decides what opens.
 */
package net.evnobex.koyominomado.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.evnobex.koyominomado.data.CalendarArticles
import net.evnobex.koyominomado.data.Content
import net.evnobex.koyominomado.data.JapaneseColors
import net.evnobex.koyominomado.design.DesignDetails
import net.evnobex.koyominomado.design.ExplainedContent
import net.evnobex.koyominomado.design.Field
import net.evnobex.koyominomado.design.ResolvedValue
import net.evnobex.koyominomado.design.WindowDesign

internal class ExplanationPanel(
    private val explanation: ExplainedContent,
    private val value: ResolvedValue,
    private val design: WindowDesign,
    private val articleYearState: MutableIntState,
    private val reading: WidgetReading,
    private val articleState: MutableState<String?>,
    private val colorArticleState: MutableState<String?>,
) {
    @Composable operator fun invoke(scope: ColumnScope) {
        Text(explanation.label, color = Moss, fontSize = 12.sp)
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A swatch is drawn only for exactly one color; an entry with none or several shows
            // the title alone.
            value.colors.singleOrNull()?.let { argb ->
                Box(Modifier.size(24.dp).background(Color(argb), CircleShape))
            }
            Text(
                value.fields[Field.TITLE].orEmpty(),
                fontFamily = FontFamily.Serif,
                fontSize = 22.sp,
                lineHeight = 30.sp,
            )
        }
        // Reading then period, each skipped when missing or blank.
        listOf(Field.READING, Field.PERIOD).mapNotNull { value.fields[it]?.takeIf(String::isNotBlank) }
            .forEach { Text(it, color = Muted, fontSize = 13.sp) }
        explanation.paragraphs.forEach { Text(it, fontSize = 15.sp, lineHeight = 27.sp) }
        // Needs both a catalog entry and a source URL; a missing source name gives an empty button
        // label.
        Content.find(value.entryId)?.let { entry -> entry.sourceUrl?.let { SourceButton(entry.sourceName.orEmpty(), it) } }
        CalendarArticles.find(value.entryId)?.let { article ->
            val target = remember(articleYearState, value, reading, articleState, article) {
                {
                    // The year comes from the value and the reading's resolved instant, and is
                    // stored before the article id so it is already in place when the id changes.
                    articleYearState.intValue = DesignDetails.calendarYear(value, reading.resolved.at)
                    articleState.value = article.id
                }
            }
            TextButton(target) { Text("暦の記事を読む") }
        }
        // Matches the slot by the value's single slot id; with zero or several ids the comparison
        // is against null.
        val slot = design.source(explanation.sourceId)
            ?.slots
            ?.firstOrNull { it.id == value.slotIds.singleOrNull() }
        // Named colors are offered only when the slot has no hex of its own.
        if (slot?.hex.isNullOrBlank()) {
            val title = value.fields[Field.TITLE]
            // The slot's own color is tried first and kept only if its name and ARGB equal the
            // title and swatch color; otherwise the first catalog color matching both is used, and
            // with no match no button appears.
            val argb = value.colors.singleOrNull()
            (slot?.let { JapaneseColors.find(it.colorId) }?.takeIf { it.name == title && it.argb == argb }
                ?: JapaneseColors.all.firstOrNull { it.name == title && it.argb == argb })
                ?.let { color ->
                    val target = remember(colorArticleState, color) { { colorArticleState.value = color.id } }
                    TextButton(target) { Text("色の記事を読む") }
                }
        }
    }
}

/**
 * Opens the source page in a browser; the button's text is the source name.
 */
@Composable
private fun SourceButton(name: String, url: String) {
    // The context is read during composition because a CompositionLocal can't be read inside the
    // click lambda.
    val context = LocalContext.current
    TextButton({ context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }) { Text(name) }
}
