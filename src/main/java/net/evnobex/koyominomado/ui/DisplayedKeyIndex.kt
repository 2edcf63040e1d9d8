/*
 * Turns a lazy-list index into a non-null key by applying the key function to that position's
 * DisplayedContent.
 */
package net.evnobex.koyominomado.ui

import net.evnobex.koyominomado.design.DisplayedContent

class DisplayedKeyIndex(
    private val key: (@ParameterName(name = "item") DisplayedContent) -> Any,
    private val items: List<DisplayedContent>,
) : (@ParameterName(name = "index") Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
