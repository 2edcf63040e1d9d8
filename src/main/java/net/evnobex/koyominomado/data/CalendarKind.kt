/*
 * Separates solar-term articles from kou articles, each with a Japanese label.
 */
package net.evnobex.koyominomado.data

enum class CalendarKind(val label: String) {
    TERM("二十四節気"),
    KOU("七十二候"),
}
