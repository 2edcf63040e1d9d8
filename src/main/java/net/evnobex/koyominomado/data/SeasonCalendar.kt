/*
 * Works out Japan's 24 solar terms for a year and places any date within its term and one of the
 * 72 micro-seasons listed in microSeeds. Terms come from AlmanacData when it has the year, and
 * otherwise from a bisection over Astronomy.solarLongitude. Results are cached per almanac
 * revision and year. forDate joins three years of terms, finds the term the date falls in, and
 * splits that term's span into thirds to pick the micro-season.
 */
package net.evnobex.koyominomado.data

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit
import java.util.concurrent.ConcurrentHashMap

@Suppress("MagicNumber")
object SeasonCalendar {
    /**
     * Index 0 is 小寒, and term index i sits at solar longitude 285 + 15·i degrees.
     */
    val names = "小寒 大寒 立春 雨水 啓蟄 春分 清明 穀雨 立夏 小満 芒種 夏至 小暑 大暑 立秋 処暑 白露 秋分 寒露 霜降 立冬 小雪 大雪 冬至".split(' ')
    /**
     * A dataset entry's position in this list becomes its term index, which lines up with names.
     */
    val termIds = listOf(
        "shokan", "daikan", "risshun", "usui", "keichitsu", "shunbun", "seimei", "", "",
        "shoman", "boushu", "geshi", "shosho_early", "taisho", "risshu", "shosho_late",
        "hakuro", "shubun", "kanro", "soukou", "ritto", "shosetsu", "taisetsu", ""
    )
    /**
     * One line per term, in the same order as names.
     */
    val letters = listOf(
        "白い息の向こうに、冬の輪郭。", "寒さの底で、春の支度が始まる。", "枝先に、まだ小さな春の気配。",
        "ほどける寒さに、雨がやわらぐ。", "土の中から、小さな目覚め。", "光と影が、春を分け合う。",
        "澄んだ空の下、草木がのびやかに。", "雨のひと粒が、芽吹きを育てる。",
        "風の中に、緑の匂いを探す。", "葉が重なり、木陰が深くなる。",
        "雨を待つ葉に、静かな光。", "長い昼を、少しゆっくり味わう。",
        "風鈴ひとつ、涼しさを招く。", "夏の盛りに、涼しい余白を。",
        "暑さの向こうに、秋をひとしずく。", "夕暮れの風が、季節をほどく。",
        "草の先に、朝の光が宿る。", "昼と夜のあいだに、秋が深まる。",
        "露の冷たさに、空が澄んでゆく。", "一枚の葉にも、秋の色が重なる。",
        "窓辺の灯りが、あたたかい。", "冬のはじまりを、白い余白に。",
        "枝の影を、静かに眺める日。", "いちばん短い昼に、光をひとつ。"
    )
    /**
     * The revision is part of the key, so a new almanac revision computes fresh terms instead of
     * reusing older ones.
     */
    private val cache = ConcurrentHashMap<Pair<String, Int>, List<SolarTerm>>()

    // Each line: name|reading|image key
    private val microSeeds = """
東風解凍|はるかぜこおりをとく|ume
黄鶯睍睆|うぐいすなく|uguisu
魚上氷|うおこおりをいずる|nami
土脉潤起|つちのしょううるおいおこる|ame
霞始靆|かすみはじめてたなびく|kumo
草木萌動|そうもくめばえいずる|wakaba
蟄虫啓戸|すごもりむしとをひらく|cho
桃始笑|ももはじめてさく|sakura
菜虫化蝶|なむしちょうとなる|cho
雀始巣|すずめはじめてすくう|suzume
桜始開|さくらはじめてひらく|sakura
雷乃発声|かみなりすなわちこえをはっす|kumo
玄鳥至|つばめきたる|tsubame
鴻雁北|こうがんかえる|kumo
虹始見|にじはじめてあらわる|ame
葭始生|あしはじめてしょうず|wakaba
霜止出苗|しもやみてなえいずる|nanohana
牡丹華|ぼたんはなさく|fuji
蛙始鳴|かわずはじめてなく|nami
蚯蚓出|みみずいずる|wakaba
竹笋生|たけのこしょうず|take
蚕起食桑|かいこおきてくわをはむ|wakaba
紅花栄|べにばなさかう|himawari
麦秋至|むぎのときいたる|susuki
螳螂生|かまきりしょうず|take
腐草為蛍|くされたるくさほたるとなる|kumo
梅子黄|うめのみきばむ|ume
乃東枯|なつかれくさかるる|ayame
菖蒲華|あやめはなさく|ayame
半夏生|はんげしょうず|wakaba
温風至|あつかぜいたる|furin
蓮始開|はすはじめてひらく|hasu
鷹乃学習|たかすなわちわざをならう|tsubame
桐始結花|きりはじめてはなをむすぶ|fuji
土潤溽暑|つちうるおうてむしあつし|ame
大雨時行|たいうときどきふる|ame
涼風至|すずかぜいたる|furin
寒蝉鳴|ひぐらしなく|take
蒙霧升降|ふかききりまとう|kumo
綿柎開|わたのはなしべひらく|kiku
天地始粛|てんちはじめてさむし|kumo
禾乃登|こくものすなわちみのる|susuki
草露白|くさのつゆしろし|ame
鶺鴒鳴|せきれいなく|suzume
玄鳥去|つばめさる|tsubame
雷乃収声|かみなりすなわちこえをおさむ|kumo
蟄虫坏戸|むしかくれてとをふさぐ|donguri
水始涸|みずはじめてかるる|nami
鴻雁来|こうがんきたる|tsuru
菊花開|きくのはなひらく|kiku
蟋蟀在戸|きりぎりすとにあり|susuki
霜始降|しもはじめてふる|yuki
霎時施|こさめときどきふる|ame
楓蔦黄|もみじつたきばむ|momiji
山茶始開|つばきはじめてひらく|tsubaki
地始凍|ちはじめてこおる|yuki
金盞香|きんせんかさく|suisen
虹蔵不見|にじかくれてみえず|kumo
朔風払葉|きたかぜこのはをはらう|icho
橘始黄|たちばなはじめてきばむ|kaki
閉塞成冬|そらさむくふゆとなる|kumo
熊蟄穴|くまあなにこもる|hon
鱖魚群|さけのうおむらがる|nami
乃東生|なつかれくさしょうず|wakaba
麋角解|さわしかのつのおつる|matsu
雪下出麦|ゆきわたりてむぎのびる|yuki
芹乃栄|せりすなわちさかう|wakaba
水泉動|しみずあたたかをふくむ|nami
雉始雊|きじはじめてなく|tsuru
款冬華|ふきのはなさく|suisen
水沢腹堅|さわみずこおりつめる|yuki
鶏始乳|にわとりはじめてとやにつく|suzume
""".trimIndent().lines().filter { it.isNotBlank() }

    fun terms(year: Int): List<SolarTerm> = cache.getOrPut(AlmanacData.revision() to year) {
        // An ID missing from termIds makes require throw IllegalArgumentException. Dataset terms
        // are sorted by index so they match the computed order.
        AlmanacData.year(year)?.let { dataset -> dataset.solarTerms.map { entry -> SolarTerm(termIds.indexOf(entry.id).also { require(it>=0) { "Unknown solar term ID: ${entry.id}" } }, entry.at, dataset.basis) }.sortedBy { it.index } } ?: (0..23).map { index ->
            val approx = LocalDate.of(year, index / 2 + 1, if (index % 2 == 0) 6 else 21).atStartOfDay(japanZone).toEpochSecond()
            // For index 2 (立春) the target is 315° and the first guess is 6 February. The search
            // window of ±6 days shrinks after 30 halvings to about a millisecond. delta wraps into
            // [-180, 180), so a longitude of 359 against a target of 0 counts as -1.
            val target = (285 + index * 15) % 360; var low = approx - 6 * 86_400L; var high = approx + 6 * 86_400L
            // Bisect for the instant the sun reaches the target longitude
            repeat(30) { val mid = (low + high) / 2; val longitude = Astronomy.solarLongitude(Instant.ofEpochSecond(mid)); val delta = ((longitude - target + 540.0) % 360.0) - 180.0; if (delta < 0) low = mid else high = mid }
            // high is kept because it stays at or just after the crossing.
            SolarTerm(index, LocalDateTime.ofInstant(Instant.ofEpochSecond(high), japanZone), AlmanacBasis.LOCAL_APPROXIMATION)
        }
    }

    fun forDate(date: LocalDate): CalendarDay {
        // The neighbouring years give early January a preceding term and late December a following
        // one.
        val terms = terms(date.year - 1) + terms(date.year) + terms(date.year + 1)
        val current = terms.indexOfLast { !it.date.isAfter(date) }
        val term = terms[current]; val next = terms[current + 1]; val span = ChronoUnit.DAYS.between(term.date, next.date).toInt()
        // With span 15, a date 7 days in gives 21/15 = 1, the middle third.
        val part = (ChronoUnit.DAYS.between(term.date, date).toInt() * 3 / span).coerceIn(0, 2)
        // Shifting by 22 makes 立春 (index 2) map to micro-seasons 0–2 and 小寒 to 66–68.
        val micro = ((term.index + 22) % 24) * 3 + part
        val seed = microSeeds[micro].split('|')
        // This gives the first day of each third: with span 15, part 1 starts on day (15+2)/3 = 5.
        // start(3) falls on the next term's date.
        fun start(part: Int): LocalDate = term.date.plusDays(((part * span + 2) / 3).toLong())
        val microSeason = MicroSeason(micro, seed[0], seed[1], seed[2], start(part), start(part + 1).minusDays(1))
        return CalendarDay(term, next, microSeason)
    }

    /**
     * Returns the name, reading and image key for an index from 0 to 71.
     */
    fun microDefinition(index: Int): List<String> = microSeeds[index].split('|')
}
