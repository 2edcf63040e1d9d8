/*
 * Gives the grid span for index i by running the item-based span function on items[i] within the
 * grid's span scope.
 */
package net.evnobex.koyominomado.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class CatalogColorItemSpan(
    private val span: LazyGridItemSpanScope.(Any) -> GridItemSpan,
    private val items: List<Any>,
) {
    operator fun invoke(scope: LazyGridItemSpanScope, i: Int): GridItemSpan = scope.span(items[i])
}
