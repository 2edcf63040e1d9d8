/*
 * Turns a lazy-list index into a non-null key by applying the key function to that position's
 * ExplainedContent.
 */
package net.evnobex.koyominomado.ui

import net.evnobex.koyominomado.design.ExplainedContent

class ExplainedKeyIndex(
    private val key: (@ParameterName(name = "item") ExplainedContent) -> Any,
    private val items: List<ExplainedContent>,
) : (@ParameterName(name = "index") Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
