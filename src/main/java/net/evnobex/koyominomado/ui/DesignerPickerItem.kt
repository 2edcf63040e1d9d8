/*
 * Renders one picker row from an index into items, where each pair holds an id and a label. The
 * whole row and its radio button each get a callback that reports that row's id through choose and
 * then calls close. The radio is checked only when selected equals the row's id, so a null
 * selected leaves every row unchecked.
 */
package net.evnobex.koyominomado.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class DesignerPickerItem(
    private val items: List<Pair<String, String>>,
    private val choose: (String) -> Unit,
    private val close: () -> Unit,
    private val selected: String?,
) {
    /**
     * Content of one picker row: a clickable row with a radio button and its label.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
                // Throws IndexOutOfBoundsException when index is outside 0 until items.size.
                val (id, label) = items[index]
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(onClick = remember(choose, id, close) { DesignerPickerChooseRow(choose, id, close) })
                        .padding(vertical = 10.dp)
                        .heightIn(min = 36.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // remember, keyed on choose, id and close, keeps the same callback instance
                    // across recompositions until one of those changes. Example: with selected "b"
                    // and items a then b, only index 1 is checked.
                    RadioButton(
                        selected = selected == id,
                        onClick = remember(choose, id, close) { DesignerPickerChooseRadio(choose, id, close) },
                    )
                    Text(label, fontSize = 14.sp)
                }
            }
}
