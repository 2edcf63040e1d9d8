/*
 * Adapts a per-design contentType function to the grid's index form via items[index].
 */
package net.evnobex.koyominomado.ui

import net.evnobex.koyominomado.design.WindowDesign

class SavedWindowsItemContentType(private val contentType: (WindowDesign) -> Any?, private val items: List<WindowDesign>) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
