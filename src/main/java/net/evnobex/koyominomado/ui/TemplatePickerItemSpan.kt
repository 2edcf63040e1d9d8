/*
 * Adapts a per-family span function to the grid's index-based span callback, passing the scope
 * through and resolving the position via items[index]; the result is never null.
 */
package net.evnobex.koyominomado.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import net.evnobex.koyominomado.design.TemplateFamily

class TemplatePickerItemSpan(
    private val span: (LazyGridItemSpanScope, TemplateFamily) -> GridItemSpan,
    private val items: List<TemplateFamily>,
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan?> {
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int,
    ): GridItemSpan =
        span(scope, items[index])
}
