/*
 * Chooses a palette slot's colour in two stages, first a preset list and then a custom entry
 * dialog; both stages pass the edited slot to change and then call close.
 */
package net.evnobex.koyominomado.ui

import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import net.evnobex.koyominomado.design.PaletteSlot

// Lets the user pick a preset colour for a palette slot, or switch to a dialog
// where a custom hex colour and its name are typed in.
@Composable
fun ColorSlotPicker(slot: PaletteSlot, close: () -> Unit, change: (PaletteSlot) -> Unit) {
    // Starts false for each new composition, so the preset list shows first; clearSelection flips
    // it to true.
    var manual by remember { mutableStateOf(false) }
    // A slot with a custom hex highlights no preset, and choosing a preset clears both hex and
    // name.
    if (!manual) {
        ManualColorPicker(
            selectedColorId = if (slot.hex.isBlank()) slot.colorId else "",
            close = close,
            clearSelection = {
                manual = true
            },
            select = {
                change(slot.copy(colorId = it, hex = "", name = ""))
                close()
            },
        )
        // Without this return, the custom dialog would also be composed.
        return
    }
    DesignerDialog("自分の色", close) {
        var hex by remember { mutableStateOf(slot.hex) }
        var name by remember { mutableStateOf(slot.name) }
        // Pasting "#ff8800" gives "ff8800", which enables the button and is saved as "FF8800". Any
        // non-hex character keeps the button disabled.
        OutlinedTextField(hex, { hex = it.removePrefix("#").take(6) }, label = { Text("HEX") }, singleLine = true)
        OutlinedTextField(name, { name = it.take(40) }, label = { Text("名前") }, singleLine = true)
        Button({
            change(slot.copy(hex = hex.uppercase(), name = name))
            close()
        }, enabled = Regex("[0-9a-fA-F]{6}").matches(hex)) { Text("決定") }
    }
}
