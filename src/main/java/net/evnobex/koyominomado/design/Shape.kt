/*
 * Lists the element shapes, each paired with a Japanese display label.
 */
package net.evnobex.koyominomado.design

enum class Shape(val label: String) {
    RECT("四角"),
    CIRCLE("丸"),
    BAND("帯"),
    GRADIENT("グラデーション"),
}
