/*
 * Lists the window drawing modes, each with a display label and a kind that groups it as seasonal
 * or color.
 */
package net.evnobex.koyominomado.data

/** 窓の描き方。表示名と種類。 */
enum class WindowMode(val label: String, val kind: Kind?) {
    SEASON("季節の窓", Kind.SEASON),
    SEKKI("二十四節気", Kind.SEASON),
    KOU("七十二候", Kind.SEASON),
    BLOOM("花が咲く窓", Kind.SEASON),
    MOON("月の窓", Kind.SEASON),
    DAYLIGHT("日の長さ", Kind.SEASON),
    PALETTE("三色パレット", Kind.COLOR),
    GARDEN("小さな庭", Kind.SEASON),
    STILL("机の上の静物", Kind.SEASON),
    PANORAMA("つながる窓", Kind.SEASON),
    MARK("極小の印", Kind.SEASON),
    /**
     * This is the only mode with no kind, so code reading kind must handle null.
     */
    DAILY("便りのおまかせ", null),
    SEASON_STORY("季節の便り", Kind.SEASON),
    COLOR("色の窓", Kind.COLOR),
}
