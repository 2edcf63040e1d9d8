/*
 * Ways of choosing content, each paired with a display label.
 */
package net.evnobex.koyominomado.design

enum class ContentSelection(val label: String) {
    SOLAR_TERM("二十四節気"),
    SEASON("季節"),
    MANUAL("自分で選ぶ");
}
