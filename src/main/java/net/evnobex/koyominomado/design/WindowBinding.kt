/*
 * Record pairing a widget id with a design id, a panel index and a name.
 */
package net.evnobex.koyominomado.design

data class WindowBinding(
    val widgetId: Int,
    val designId: String,
    val panel: Int,
    val name: String,
)
