/*
 * Groups a keyed, labelled control with the QuickTarget list it applies to.
 */
package net.evnobex.koyominomado.design

data class QuickControl(
    val key: String,
    val label: String,
    val targets: List<QuickTarget>,
)
