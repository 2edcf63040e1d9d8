/*
 * Holds a fixed, in-memory catalogue of daily entries: per-month seasonal notes built from
 * SeasonSeed data and a list of colour entries, combined into entries and indexed by id. forDay
 * turns a date plus an optional offset into a day index. It uses that index to pick a Kind, or
 * takes the mode's fixed kind, and then picks an entry of that kind, so the same date, mode and
 * offset always give the same entry. Properties are initialized top to bottom when the object is
 * first used, so seasons, seasonal and colors must stay declared above entries and byId.
 */
package net.evnobex.koyominomado.data

import java.time.LocalDate

object Content {

    /**
     * Returns null for an unknown id; if two entries ever shared an id, associateBy would keep
     * only the last one.
     */
    fun find(id: String): Entry? = byId[id]

    /**
     * Throws NoSuchElementException for a month outside 1..12, because seasons holds exactly one
     * seed for each of those months.
     */
    fun monthTitle(month: Int): String =
        seasons.first { it.month == month }.title

    fun forDay(date: LocalDate, mode: WindowMode, offset: Int = 0): Entry {
        val index = date.toEpochDay() + offset
        // floorMod keeps the kind index non-negative for dates before the epoch or for negative
        // offsets, so an index of -1 picks the last Kind.
        val kind = mode.kind ?: Kind.entries[Math.floorMod(index, Kind.entries.size.toLong()).toInt()]
        // SEASON entries are limited to the date's month, giving three candidates, while other
        // kinds ignore the month. If nothing matches, the floorMod below divides by zero and
        // throws ArithmeticException.
        val candidates = entries.filter { entry ->
            entry.kind == kind && (kind != Kind.SEASON || entry.month == date.monthValue)
        }
        // In DAILY mode the entry only advances once per full cycle through all kinds.
        val cursor = if (mode == WindowMode.DAILY) {
            Math.floorDiv(index, Kind.entries.size.toLong())
        } else {
            index
        }
        // Example: a March SEASON pick with cursor 5 gives 5 mod 3 = 2, which is 春の空を一枚; a COLOR
        // pick with cursor 25 gives 25 mod 12 = 1, which is 花の余韻.
        return candidates[Math.floorMod(cursor, candidates.size.toLong()).toInt()]
    }

    private data class SeasonSeed(
        val month: Int,
        val title: String,
        val lines: List<Pair<String, String>>,
    )

    private val seasons = listOf(
        SeasonSeed(1, "冬の余白", listOf(
            "まっさらな朝" to "窓の向こうの光を、ゆっくり眺める。",
            "湯気を眺める" to "あたたかな一杯に、少しだけ立ち止まる。",
            "冬の枝先" to "葉のない枝にも、ひとつの形がある。",
        )),
        SeasonSeed(2, "春を待つ", listOf(
            "つぼみの時間" to "まだ咲いていないものにも、目を向ける。",
            "日だまりを探す" to "いつもの道で、光の落ちる場所を探す。",
            "春をひとつ" to "今日見つけた小さな変化を、覚えておこう。",
        )),
        SeasonSeed(3, "春の入口", listOf(
            "風の手ざわり" to "頬に触れる風の違いを、感じてみる。",
            "芽吹きを探す" to "足もとの小さな緑に、目を留める。",
            "春の空を一枚" to "今日の空を、心の中に残しておこう。",
        )),
        SeasonSeed(4, "花と光", listOf(
            "花の向こうに" to "花だけでなく、花を照らす光も眺める。",
            "ひらり、一枚" to "道に落ちた花びらにも、春がある。",
            "新しい道" to "いつもと違う曲がり角で、春を探す。",
        )),
        SeasonSeed(5, "緑の便り", listOf(
            "緑にもいろいろ" to "隣り合う葉の、色の違いを見つける。",
            "木陰のひと息" to "光と影のあいだに、小さな休憩を。",
            "葉を透かす光" to "若葉の向こうから届く明るさを眺める。",
        )),
        SeasonSeed(6, "雨の余韻", listOf(
            "雨粒のかたち" to "窓についた一粒の中に、景色が映る。",
            "雨音をひとつ" to "屋根、葉っぱ、道。音の違いを聴く。",
            "曇りの日の色" to "やわらかな光の下で、花の色を眺める。",
        )),
        SeasonSeed(7, "夏の輪郭", listOf(
            "雲を見送る" to "同じ形のままでいないものを、眺める。",
            "夏の木陰" to "ひと休みする場所を、ひとつ見つけよう。",
            "夕暮れの青" to "昼から夜へ変わる、短い色を覚える。",
        )),
        SeasonSeed(8, "夏のひと息", listOf(
            "涼しさのかたち" to "ガラスの器に、光をひとつ入れてみる。",
            "遠くの雲" to "空の広さを、少しだけ感じる時間。",
            "夕方の足音" to "昼とは違う街の音を、聴いてみよう。",
        )),
        SeasonSeed(9, "秋の入口", listOf(
            "小さな秋を探す" to "足もとの葉や木の実に、目を留める。",
            "夜の音に耳を" to "窓の向こうに、どんな音がするだろう。",
            "空を見上げる" to "今日の雲に、ひとつ名前をつけてみる。",
        )),
        SeasonSeed(10, "深まる秋", listOf(
            "葉っぱの色見本" to "緑、黄、赤。ひとつの木にもいろいろ。",
            "影が伸びる道" to "いつもの道の、影の長さを眺める。",
            "香りの曲がり角" to "道を歩いていて出会う香りを、覚える。",
        )),
        SeasonSeed(11, "秋の名残", listOf(
            "一枚の落ち葉" to "形も模様も、隣の一枚とは少し違う。",
            "枝の向こうの空" to "葉のすき間に見える景色を楽しむ。",
            "あたたかな色" to "今日の服や器に、好きな色をひとつ。",
        )),
        SeasonSeed(12, "冬の灯り", listOf(
            "窓辺の灯り" to "帰り道に見つけた、あたたかな光。",
            "冬の空白" to "何も予定を入れない時間を、少しだけ。",
            "一年の一枚" to "今年の好きな景色を、ひとつ思い出す。",
        )),
    )

    /**
     * Ids take the form season-month-index, with the index counting from 0 within each month; the
     * body wraps the takeaway in the month title and fixed text.
     */
    private val seasonal = seasons.flatMap { seed ->
        seed.lines.mapIndexed { index, (title, takeaway) ->
            Entry(
                id = "season-${seed.month}-$index",
                kind = Kind.SEASON,
                title = title,
                summary = takeaway,
                body = "${seed.month}月の便り — ${seed.title}\n\n$takeaway\n\n" +
                    "遠くへ出かけなくても、窓辺やいつもの道に、季節を感じるきっかけがあります。" +
                    "今日はひとつだけ、気になった風景を心に残してみませんか。\n\n" +
                    "日本の季節をイメージした読みものです。季節の進み方は、地域やその年によって変わります。",
                month = seed.month,
            )
        }
    }

    /**
     * Each Triple holds a title, a takeaway and a colour value. List position becomes the id
     * suffix, so reordering the list changes which id, and which day, maps to each colour.
     */
    private val colors: List<Entry> = listOf(
        Triple("芽吹き", "新しい葉を思わせる、やわらかな緑。", 0xFFA7B58BL),
        Triple("花の余韻", "淡い花びらのような、静かなピンク。", 0xFFD8A7A0L),
        Triple("朝の空", "窓を開けたくなる、澄んだ青。", 0xFF90B6C6L),
        Triple("木漏れ日", "葉の間から落ちる光を、ひとさじ。", 0xFFD8BE75L),
        Triple("雨の石", "雨に濡れた道の、落ち着いた灰色。", 0xFF8B9692L),
        Triple("深い森", "奥へ続く木々のような、深い緑。", 0xFF506F5AL),
        Triple("夕映え", "日が沈む前の空に、ほのかな橙。", 0xFFCF9271L),
        Triple("秋の実", "小さな木の実を思わせる、穏やかな赤。", 0xFFAD6B59L),
        Triple("土のぬくもり", "手になじむ器のような、素朴な茶。", 0xFFAB9072L),
        Triple("冬の薄青", "冷たい空気に似合う、明るい青灰。", 0xFFB7C8CCL),
        Triple("夜の窓", "灯りを消したあとの、静かな濃紺。", 0xFF445365L),
        Triple("やわらかな光", "紙の上に落ちる、淡いクリーム色。", 0xFFE8DABCL),
    ).mapIndexed { index, (title, takeaway, argb) ->
        Entry(
            id = "color-$index",
            kind = Kind.COLOR,
            title = title,
            summary = takeaway,
            body = "$takeaway\n\n服、器、花、ノート。身の回りに、この色に近いものを探してみましょう。\n\n" +
                "名前と配色は、このアプリのオリジナルです。伝統色の標準値ではありません。",
            color = argb,
        )
    }

    /**
     * Seasonal entries come before colours. forDay filters by kind, so this order matters only to
     * callers that iterate entries, not to which entry a day gets.
     */
    val entries: List<Entry> = seasonal + colors

    private val byId: Map<String, Entry> = entries.associateBy { it.id }
}
