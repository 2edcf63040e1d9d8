package net.evnobex.koyominomado.ui

import net.evnobex.koyominomado.design.DisplayedContent
import net.evnobex.koyominomado.design.ExplainedContent
import net.evnobex.koyominomado.design.ResolvedDesign

/**
 * 解決済みの意匠と、その説明・表示内容の組。
 */
data class WidgetReading(
    val resolved: ResolvedDesign,
    val explanations: List<ExplainedContent>,
    val displayed: List<DisplayedContent>,
)
