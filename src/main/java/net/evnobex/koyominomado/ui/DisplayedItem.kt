package net.evnobex.koyominomado.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import net.evnobex.koyominomado.design.DisplayedContent

/**
 * Draws one displayed entry of a lazy list as a DisplayedPanel in a soft panel.
 */
class DisplayedItem(
    private val items: List<DisplayedContent>,
) : @Composable (LazyItemScope, @ParameterName(name = "index") Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        SoftPanel(
            modifier = Modifier.fillMaxWidth(),
        ) {
            DisplayedPanel(item)(this)
        }
    }
}
