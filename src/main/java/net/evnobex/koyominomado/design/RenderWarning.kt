/*
 * Holds one render warning: the element's id, name and content, and the reason.
 */
package net.evnobex.koyominomado.design

data class RenderWarning(
    val elementId: String,
    val name: String,
    val content: String,
    val reason: String,
)
