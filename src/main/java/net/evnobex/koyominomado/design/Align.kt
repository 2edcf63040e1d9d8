/*
 * Three alignment positions, each with a label for display.
 */
package net.evnobex.koyominomado.design

/** 寄せる位置を表す。 */
enum class Align(val label: String) {
    START("左"),
    CENTER("中央"),
    END("右"),
}
