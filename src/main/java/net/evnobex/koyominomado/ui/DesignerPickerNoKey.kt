/*
 * Key function that returns null for every item, whatever is passed in.
 */
package net.evnobex.koyominomado.ui

internal object DesignerPickerNoKey : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
