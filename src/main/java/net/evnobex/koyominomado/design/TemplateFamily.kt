/*
 * Groups example indices under one template, and the first index picks the catalog entry, the
 * display name and the purpose line.
 */
package net.evnobex.koyominomado.design

data class TemplateFamily(val indices: List<Int>) {
    /**
     * Throws on an empty list. The families built by TemplateFamilies always hold at least one
     * index.
     */
    val index: Int get() = indices.first()
    val info: DesignExample get() = DesignExamples.catalog[indices.first()]

    val name: String get() = if (index == 20) "TOPの景色" else info.name

    /** このテンプレートで何を楽しめるかの一文。 */
    val purpose: String get() = when (index) {
        0 -> "季節の絵と暦をひと目で"
        1 -> "小さな枠で草花を楽しむ"
        4 -> "今日の月を楽しむ"
        7 -> "短い便りをゆったり読む"
        9 -> "色にまつわる便りを読む"
        10 -> "暦と日替わりの便りを読む"
        11 -> "昼と夜の変化を楽しむ"
        13 -> "暮らしの道具を飾る"
        5 -> "日の出と日の入りを知る"
        6 -> "日付と候を読みやすく"
        14 -> "二つの窓で絵をつなぐ"
        18 -> "つぼみから咲く変化を楽しむ"
        12 -> "三輪の花を大きく飾る"
        15 -> "自分の写真と文字を飾る"
        16 -> "絵に自分の言葉を添える"
        2 -> "一色を大きく楽しむ"
        3 -> "三色と色名を見比べる"
        25 -> "丸と草花で三色を楽しむ"
        26 -> "三色を縁と余白で楽しむ"
        27 -> "重ねた色紙で三色を楽しむ"
        28 -> "帯と色名で三色を楽しむ"
        29 -> "大きめの三色見本を楽しむ"
        8 -> "季節の絵と便りを楽しむ"
        19 -> "暦・色・便りを一つに"
        20 -> "TOPの景色をホームにも"
        24 -> "文字を添えず景色を楽しむ"
        else -> info.description
    }
}
