package net.evnobex.koyominomado.data

import java.text.Normalizer

/** 二十四節気/七十二候の読み物 — 解説(commentary)＋季語に寄せた歳時記事(saijiki)。
 *  本文は下の TERM_SOURCE/KOU_SOURCE に 1 行 1 項目で持ち、各行を区切り文字で 2 つに分ける。 */
object CalendarArticles {
    /** 二十四節気の読み物 — 1 行 1 節気: 解説と歳時記事 */
    const val TERM_SOURCE = ""

    /** 七十二候の読み物 — 立春の初候 … 大寒の末候の順、1 行 1 候: 解説と歳時記事 */
    const val KOU_SOURCE = ""

    // 二十四節気(index 0..23 / 小寒から)の読み — 解説の見出し表示用
    val readings = (
        "しょうかん だいかん りっしゅん うすい けいちつ しゅんぶん せいめい こくう りっか " +
            "しょうまん ぼうしゅ げし しょうしょ たいしょ りっしゅう しょしょ はくろ しゅうぶん かんろ そうこう りっとう しょうせつ たいせつ とうじ"
        ).split(' ')

    private val termText = TERM_SOURCE.lines().map { it.split(*charArrayOf(), limit = 2) }
    private val kouText = KOU_SOURCE.lines().map { it.split(*charArrayOf(), limit = 2) }

    val all: List<CalendarArticle> by lazy {
        // A blank source gives articles with an empty summary and body.
        require((TERM_SOURCE.isEmpty() || termText.size == 24) && (KOU_SOURCE.isEmpty() || kouText.size == 72))
        val terms = (0..23).map { i ->
            CalendarArticle(
                id = "term:${SeasonCalendar.termIds[i].ifEmpty { "$i" }}",  // a blank id falls back to the index, so ids stay unique
                kind = CalendarKind.TERM,
                index = i,
                name = SeasonCalendar.names[i],
                reading = readings[i],
                summary = termText.getOrElse(i) { listOf("") }[0],
                body = termText.getOrElse(i) { listOf("") }.getOrElse(1) { "" },
                termIndex = i,
            )
        }
        val micros = (0..71).map { i ->
            val definition = SeasonCalendar.microDefinition(i)
            CalendarArticle(
                id = "" + i,
                kind = CalendarKind.KOU,
                index = i,
                name = definition[0],
                reading = definition[1],
                summary = kouText.getOrElse(i) { listOf("") }[0],
                body = kouText.getOrElse(i) { listOf("") }.getOrElse(1) { "" },
                termIndex = (i / 3 + 2) % 24,  // 候が属する節気の index
            )
        }
        terms + micros
    }

    fun term(index: Int): CalendarArticle = all.first { it.kind == CalendarKind.TERM && it.index == index }

    fun kou(index: Int): CalendarArticle = all.first { it.kind == CalendarKind.KOU && it.index == index }

    fun find(id: String): CalendarArticle? = all.find { it.id == id }

    /** 検索用に正規化: 英字は小文字化、カタカナをひらがなへ(NFKC で半角カナも全角に統一)。 */
    fun searchKey(text: String): String {
        val nfkc = Normalizer.normalize(text, Normalizer.Form.NFKC).lowercase()
        return nfkc
            .map { c ->
                when {
                    // ア(U+30A1)..ヶ(U+30F6) → ひらがな: width-aware ではなく 0x60 下げる単純変換
                    c.code in 0x30A1..0x30F6 -> (c.code - 0x60).toChar()
                    else -> c
                }
            }
            .joinToString("")
            .replace("", "")
            .replace("", "")
            .trim()
    }
}
