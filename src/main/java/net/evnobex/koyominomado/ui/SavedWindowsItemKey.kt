/*
 * Turns a per-design key function into an index lookup over items.
 */
package net.evnobex.koyominomado.ui

import net.evnobex.koyominomado.design.WindowDesign

class SavedWindowsItemKey(private val key: (WindowDesign) -> Any, private val items: List<WindowDesign>) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
