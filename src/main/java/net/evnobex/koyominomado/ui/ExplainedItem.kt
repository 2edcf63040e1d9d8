/*
 * Adapts a list of ExplainedContent into a lazy-list item lambda. Each call looks up the entry by
 * index and reads its value. It then passes that value, with the shared design, year, reading and
 * article states, to ExplanationPanel inside a full-width SoftPanel.
 */
package net.evnobex.koyominomado.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import net.evnobex.koyominomado.design.ExplainedContent
import net.evnobex.koyominomado.design.WindowDesign

/**
 * Draws one explained entry of a lazy list as an ExplanationPanel in a soft panel.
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
        // The index must lie within items, or the list lookup throws.
        val item = items[index]
        val value = item.value
        SoftPanel(
            modifier = Modifier.fillMaxWidth(),
        ) {
            // The mutable states are handed on as the same objects, so any writes inside the panel
            // reach the caller's state.
            ExplanationPanel(item, value, design, articleYear, reading, article, colorArticle)(this)
        }
    }
}
