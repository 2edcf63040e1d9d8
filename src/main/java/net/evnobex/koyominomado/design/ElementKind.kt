/*
 * Lists design element kinds with labels; isArt covers the six picture kinds, and only TEXT sets
 * isText.
 */
package net.evnobex.koyominomado.design

enum class ElementKind(val label: String, val isText: Boolean = false) {
    MOTIF("草花・木々とモチーフ"), MOON("月"), PALETTE("色の見本"), COLOR("色の面"),
    SUN("日の長さの図"), IMAGE("手持ちの画像"), TEXT("文字", isText = true),
    LINE("区切り線"), RECT("四角"), CIRCLE("丸");

    val isArt: Boolean get() = this in listOf(MOTIF, MOON, PALETTE, COLOR, SUN, IMAGE)
}
