package net.evnobex.koyominomado.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.evnobex.koyominomado.design.DisplayedContent

/**
 * Draws one displayed entry of a lazy list as plain text in a padded panel.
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
            Column(Modifier.padding(14.dp)) {
                // The when covers Weekday, Bullet and Unknown, so a new subtype must get its own
                // branch here.
                when (item) {
                    is DisplayedContent.Weekday -> Text(item.label, style = Typography, color = LocalContentColor.current)
                    is DisplayedContent.Bullet -> Text("・ ${item.Line}", style = Typography, color = LocalContentColor.current)
                    is DisplayedContent.Unknown -> Text(item.name, style = Typography, color = LocalContentColor.current)
                }
            }
        }
    }
}
