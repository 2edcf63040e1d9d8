/*
 * Models one palette entry whose id defaults to designId().
 */
package net.evnobex.koyominomado.design

import net.evnobex.koyominomado.data.JapaneseColors

data class PaletteSlot(
    val id: String = designId(),
    val colorId: String = "auto",
    val hex: String = "",
    val name: String = "",
    val selectionKey: String = "",
    val role: Int = -1,
) {
    /**
     * Fixed if hex is non-blank or JapaneseColors.find resolves colorId.
     */
    val isFixed: Boolean get() = hex.isNotBlank() || JapaneseColors.find(colorId) != null
}
