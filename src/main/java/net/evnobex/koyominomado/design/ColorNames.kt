/*
 * Four choices for showing color names, each with a display label.
 */
package net.evnobex.koyominomado.design

enum class ColorNames(val label: String) {
    ALL("三色すべて"),
    BACKGROUND("背景の色名だけ"),
    SELECTED("選んだ色の名前"),
    NONE("表示しない"),
}
