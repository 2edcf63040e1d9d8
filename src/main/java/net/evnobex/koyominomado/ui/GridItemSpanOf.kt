/*
 * Adapts an item-based span function to an index-based one. The item at the index is looked up and
 * passed, with the same span scope, to span.
 */
package net.evnobex.koyominomado.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/** items(span) 用: index の項目から占有幅を求める。 */
class GridItemSpanOf(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<*>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(spanScope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(spanScope, items[index])
}
