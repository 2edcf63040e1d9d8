/*
 * Defines four fixed themes, each with a label plus fully opaque background, text and accent
 * colors.
 */
package net.evnobex.koyominomado.data

/** 窓の配色テーマ。色は ARGB。 */
enum class WindowTheme(
    val label: String,
    val background: Long,
    val text: Long,
    val accent: Long,
) {
    PAPER("和紙", 0xFFF5F1E7, 0xFF303C32, 0xFF526C54),
    FOREST("若葉", 0xFFE5ECDF, 0xFF273D2E, 0xFF486447),
    ROSE("薄紅", 0xFFF4E6E1, 0xFF593E3E, 0xFF965D58),
    NIGHT("夜墨", 0xFF252F2D, 0xFFF4F0E6, 0xFFBDCFAD),
}
