/*
 * Four ways to arrange child elements, each with a display label.
 */
package net.evnobex.koyominomado.design

/**
 * 子要素を並べる方向を表す。
 */
enum class Arrangement(val label: String) {
    COLUMN("縦に並べる"),
    ROW("横に並べる"),
    INLINE("一文につなぐ"),
    WRAP("折り返す"),
}
