/*
 * Layout directions for strings, each with a Japanese display label.
 */
package net.evnobex.koyominomado.design

/** 文字列を並べる方向。 */
enum class TextFlow(val label: String) {
    ROW("横に並べる"),
    COLUMN("縦に並べる"),
}
