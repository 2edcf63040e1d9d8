/*
 * Key function that returns null for every item it is given.
 */
package net.evnobex.koyominomado.ui

object SavedWindowsItemNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
