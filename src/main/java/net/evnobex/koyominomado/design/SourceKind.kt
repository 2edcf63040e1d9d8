/*
 * Lists the kinds of content source a design can draw from, each with a Japanese display label.
 */
package net.evnobex.koyominomado.design

enum class SourceKind(val label: String) {
    MOTIF("草花・木々とモチーフ"),
    PALETTE("配色の名前・説明"),
    BACKGROUND("背景の色名"),
    TERM("二十四節気"),
    KOU("七十二候"),
    DATE("日付・曜日"),
    MOON("月"),
    SUN("日の長さ"),
    SEASON("季節の便り"),
    COLOR_STORY("色の便り"),
    MIX("便りのおまかせ"),
    CUSTOM("自分の文字"),
    IMAGE("手持ちの画像"),
    BLOOM("花の変化"),
}
