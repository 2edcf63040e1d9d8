package net.evnobex.koyominomado.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.evnobex.koyominomado.design.ExplainedContent
import net.evnobex.koyominomado.design.WindowDesign

/**
 * Draws one explained entry of a lazy list, with year buttons and its rendered value.
 */
class ExplainedItem(
    private val items: List<ExplainedContent>,
    private val design: WindowDesign,
    private val articleYear: MutableIntState,
    private val reading: WidgetReading,
    private val article: MutableState<String?>,
    private val colorArticle: MutableState<String?>,
) : @Composable (LazyItemScope, @ParameterName(name = "index") Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        val value = item.value
        // Color readings record the pending article in colorArticle, others in article, so only
        // the matching state is read and cleared.
        val activeArticle = if (reading.source.colorReading) colorArticle else article
        // 注目中の解説がこの解説なら、注目位置を i に合わせて注目を解除する。
        val highlight: @Composable (Int) -> Unit = { i ->
            LaunchedEffect("${value.id}-$i") {
                // Another entry's pending article leaves the year untouched, so only the entry
                // that was asked for moves the position.
                if (activeArticle.value != value.id) return@LaunchedEffect
                articleYear.intValue = i
                // Clearing after the move makes the effect act once; a second run with the same
                // key finds null and returns.
                activeArticle.value = null
            }
        }
        SoftPanel(
            modifier = Modifier.fillMaxWidth(),
        ) {
            Column(Modifier.padding(14.dp)) {
                // 解説内に複数の年があるときだけ、各年へ移動するボタンを
                // 横スクロールできる行に並べる。
                val centers = remember(item.targetRanges) { explainedYearCenters(item.targetRanges) }
                // A single year needs no navigation, so one center or none draws no row.
                if (centers.size > 1) {
                    Row(
                        Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        for (c in centers) {
                            val next = miniButtonColors()
                            Button(
                                onClick = { articleYear.intValue = c; activeArticle.value = null },
                                border = next.border,
                                colors = next.colors,
                            ) {
                                Text(buildAnnotatedString {
                                    append("${c}")
                                    withStyle(SpanStyle(fontSize = 10.sp)) { append("年") }
                                }, style = Typography, color = LocalContentColor.current)
                            }
                        }
                    }
                }
                RenderValue(
                    source = reading.source,
                    value = value,
                    design = design,
                    onHighlight = if (item.targetRanges.size > 1) highlight else null,
                )
            }
        }
    }
}
