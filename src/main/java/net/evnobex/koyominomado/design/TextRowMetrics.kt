/*
 * Holds the id and size limits of one item arranged by TextRowLayout.
 */
package net.evnobex.koyominomado.design

data class TextRowMetrics(
    val id: String,
    val minimumWidth: Float,
    val preferredWidth: Float,
    val minimumHeight: Float,
    val priority: Int = 1,
)
