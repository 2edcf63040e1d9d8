/*
 * Holds text appearance settings, which default to size 14, serif, non-bold and 1.3 line spacing.
 */
package net.evnobex.koyominomado.design

data class TextStyleSpec(
    val size: Float = 14f,
    val serif: Boolean = true,
    val bold: Boolean = false,
    val lineSpacing: Float = 1.3f,
    val foreground: String = "auto",
)
