/*
 * Adapts a per-design span function to the grid's scope-and-index form, looking up items[index]
 * and calling span with that scope as receiver.
 */
package net.evnobex.koyominomado.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import net.evnobex.koyominomado.design.WindowDesign

class SavedWindowsItemSpan(private val span: LazyGridItemSpanScope.(WindowDesign) -> GridItemSpan, private val items: List<WindowDesign>) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int) = span(scope, items[index])
}
