/*
 * Four broad motif categories, each carrying a Japanese display label.
 */
package net.evnobex.koyominomado.data

enum class MotifGroup(val label: String) {
    PLANTS("草花・木々"),
    ANIMALS("生きもの"),
    NATURE("空・水・天気"),
    OBJECTS("暮らしの道具"),
}
