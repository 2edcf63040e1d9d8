/*
 * Content-type function that ignores its item and always returns null.
 */
package net.evnobex.koyominomado.ui

object NullItemContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
