/*
 * One glyph for VerticalTextLayout; its advance adds to the column height.
 */
package net.evnobex.koyominomado.design

data class VerticalGlyph(
    val text: String,
    val advance: Float,
    val sideways: Boolean = false,
    val combinedDigits: Boolean = false,
)
