/*
 * Lays out the reading screens for calendar articles (terms and their kou) and for season and
 * color entries. ReadingsScreen filters CalendarArticles.all and Content.entries by tab, kind,
 * season, query and bookmarks, and reports a chosen id through open. CalendarArticleBody renders
 * one article and is shown either on a page through ReadingDetail in CalendarDetailScreen or
 * inside CalendarArticleDialog, which swaps articles in place. Bookmarks mostly arrive as a saved
 * id set with a toggle callback, but ArticleBookmark reads and toggles them through Preferences
 * itself. CalendarDetailScreen also turns the article into a WindowDesign with
 * CalendarDesigns.create and passes it to use.
 */
package net.evnobex.koyominomado.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.LocalDate
import net.evnobex.koyominomado.data.*
import net.evnobex.koyominomado.design.CalendarDesigns
import net.evnobex.koyominomado.design.WindowDesign

@Composable
fun ReadingsScreen(
    date: LocalDate,
    saved: Set<String>,
    state: LazyListState,
    open: (String) -> Unit,
    about: () -> Unit,
    privacy: () -> Unit = {}
) {
    // tab 0 lists calendar articles, 1 season entries and 2 color entries, going by the chip
    // labels and the filters below; all filter state survives recreation through rememberSaveable.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    var kind by rememberSaveable { mutableStateOf(CalendarKind.TERM) }
    var season by rememberSaveable { mutableStateOf<Season?>(null) }
    var query by rememberSaveable { mutableStateOf("") }
    var savedOnly by rememberSaveable { mutableStateOf(false) }
    // The current term and kou are recomputed only when date changes.
    val current = remember(date) { SeasonCalendar.forDate(date) }

    // A non-blank query bypasses tab, kind and season so a search covers every article, while
    // savedOnly and matches(query) still apply. The first sort key rotates term order so termIndex
    // 2 sorts first: 2 becomes 0, 3 becomes 1, and 0 and 1 become 22 and 23. Ties go by kind
    // declaration order, then index.
    val articles = CalendarArticles.all.filter { article ->
        (query.isNotBlank() || (tab == 0 && article.kind == kind)) &&
            (query.isNotBlank() || season == null || article.season == season) &&
            (!savedOnly || article.id in saved) &&
            article.matches(query)
    }.sortedWith(compareBy({ Math.floorMod(it.termIndex - 2, 24) }, { it.kind.ordinal }, { it.index }))

    // Both the entry text and the query pass through searchKey before the contains check, so they
    // are compared in the same normalized form.
    val entries = Content.entries.filter { entry ->
        (query.isNotBlank() || (tab == 1 && entry.kind == Kind.SEASON) || (tab == 2 && entry.kind == Kind.COLOR)) &&
            (!savedOnly || entry.id in saved) &&
            CalendarArticles.searchKey("${entry.title} ${entry.summary} ${entry.body}")
                .contains(CalendarArticles.searchKey(query))
    }

    // Plain remember rather than rememberSaveable: after recreation the first effect run skips the
    // scroll again, so the restored position of the caller's state is kept.
    var firstFilterSet by remember { mutableStateOf(false) }

    // Jump back to the top whenever a filter changes, but not on the first composition
    LaunchedEffect(tab, kind, season, query, savedOnly) {
        // The first run only arms the flag; later runs happen only when one of the five keys
        // changes.
        if (firstFilterSet) {
            state.scrollToItem(0)
        }
        firstFilterSet = true
    }

    LazyColumn(
        state = state,
        contentPadding = PaddingValues(22.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        item { ScreenTitle("知る") }
        item {
            TextButton(privacy, Modifier.heightIn(min = 48.dp)) { Text("プライバシーとデータ処理") }
        }
        item {
            // The tab chips map the values 0, 1 and 2 to labels by list position.
            SelectionChips("", listOf(0, 1, 2), tab, { listOf("暦", "季節の便り", "色の便り")[it] }) { tab = it }
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("暦や季語を検索") },
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = Paper,
                    unfocusedContainerColor = Paper
                )
            )
            FilterChip(savedOnly, { savedOnly = !savedOnly }, { Text("しおりのみ") })
            // The count line appears only while searching, and it totals both lists.
            if (query.isNotBlank()) {
                Text(
                    "全分類・全季節を検索" + (if (savedOnly) "（しおりのみ）" else "") + " · ${articles.size + entries.size}件",
                    color = Moss,
                    fontSize = 12.sp
                )
            }
        }
        // The today panel and the kind and season chips appear only when browsing tab 0, since a
        // query makes the filter ignore kind and season.
        if (query.isBlank() && tab == 0) {
            item {
                SoftPanel {
                    Text("今日の暦", color = Muted, fontSize = 13.sp)
                    // Links for today go through term and kou lookups by the current indexes, not
                    // through the filtered list, so they work whatever filter is set.
                    TextButton({ open(CalendarArticles.term(current.term.index).id) }) {
                        Text("${current.term.name} · 節気の説明を読む")
                    }
                    TextButton({ open(CalendarArticles.kou(current.micro.index).id) }) {
                        Text("${current.micro.name} · 候の説明を読む")
                    }
                }
            }
            item {
                // Each kind's chip label shows its article count: 24 for TERM and 72 for the other
                // kind.
                SelectionChips("", CalendarKind.entries.toList(), kind, { "${it.label} ${if (it == CalendarKind.TERM) 24 else 72}" }) { kind = it }
                // The leading null option means all seasons and matches the null default of
                // season.
                SelectionChips("季節", listOf<Season?>(null) + Season.entries, season, { it?.label ?: "すべて" }) { season = it }
                DesignerSection(if (kind == CalendarKind.TERM) "二十四節気とは" else "七十二候とは") {
                    Text(
                        if (kind == CalendarKind.TERM) {
                            "太陽の通り道を24に分けた季節の目印です。節気の始まる日と、その次の節気までの期間を分けて表示します。"
                        } else {
                            "一つの節気を初候・次候・末候に分けた季節の言葉です。このアプリは節気の期間を3分割した日付を目安にしています。自然の変化には地域差があります。"
                        },
                        fontSize = 14.sp,
                        lineHeight = 23.sp
                    )
                }
            }
        }
        // Articles and entries share one LazyColumn, so their ids must be unique across both
        // lists; Compose rejects duplicate keys.
        items(articles, key = { it.id }) { article ->
            val today = (article.kind == CalendarKind.TERM && article.index == current.term.index) ||
                (article.kind == CalendarKind.KOU && article.index == current.micro.index)
            SoftPanel {
                Text(article.kind.label + if (today) " · 今日" else "", color = Moss, fontSize = 12.sp)
                TextButton({ open(article.id) }) { Text(article.name + if (article.id in saved) " · しおり" else "") }
                Text(article.summary, color = Muted, fontSize = 13.sp)
            }
        }
        items(entries, key = { it.id }) { entry ->
            SoftPanel {
                TextButton({ open(entry.id) }) { Text(entry.title + if (entry.id in saved) " · しおり" else "") }
                Text(entry.summary, color = Muted, fontSize = 13.sp)
            }
        }
        // The empty message shows only when both lists are empty.
        if (articles.isEmpty() && entries.isEmpty()) item { Text("該当する記事が見つかりません。", color = Muted, fontSize = 14.sp) }
        item { TextButton(about) { Text("このアプリと名前・意味の参照について") } }
    }
}

@Composable
fun CalendarArticleBody(article: CalendarArticle, initialYear: Int, open: (CalendarArticle) -> Unit) {
    // Keyed by article.id, so opening another article resets the year to initialYear.
    var year by rememberSaveable(article.id) { mutableIntStateOf(initialYear) }
    val context = LocalContext.current
    // Precondition: terms(year) must contain the article's termIndex, because first throws
    // NoSuchElementException when nothing matches.
    val term = SeasonCalendar.terms(year).first { it.index == article.termIndex }
    val composition = SeasonalCompositions.forTerm(article.termIndex)
    // null hides the color dialog; the color buttons set it and the dialog's close clears it.
    var colorId by remember { mutableStateOf<String?>(null) }
    Text(article.kind.label + if (article.stage.isBlank()) "" else " · ${article.stage}", color = Moss, fontSize = 13.sp)
    Text(article.name, fontSize = 28.sp, fontFamily = FontFamily.Serif)
    Text(article.reading, color = Muted, fontSize = 13.sp)
    Text(article.summary, fontSize = 17.sp, lineHeight = 29.sp)
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // The buttons stop stepping at 1900 and 2100, but initialYear is used as given.
        TextButton({ year -= 1 }, enabled = year > 1900) { Text("‹") }
        Text("${year}年", Modifier.padding(top = 12.dp))
        TextButton({ year += 1 }, enabled = year < 2100) { Text("›") }
    }
    // Only a term shows its start date; a kou shows just its approximate period for the chosen
    // year.
    Text(
        if (article.kind == CalendarKind.TERM) {
            "節気の始まり：${term.date}\n期間：${article.periodLabel(year)}"
        } else {
            "期間の目安：${article.periodLabel(year)}"
        },
        fontSize = 14.sp,
        lineHeight = 24.sp
    )
    // A kou uses the basis of its parent term, with a note that the term's period is split into
    // three.
    Text(
        "日付の基準：${term.basis.description}" +
            if (article.kind == CalendarKind.KOU) "。節気の期間を3分割しています。" else "",
        color = Muted,
        fontSize = 12.sp
    )
    Text(article.body, fontSize = 16.sp, lineHeight = 29.sp)
    if (article.kind == CalendarKind.TERM) {
        Text("この節気の三つの候", fontSize = 17.sp, fontFamily = FontFamily.Serif)
        // The kou of this term are those whose termIndex equals its index, listed in
        // CalendarArticles.all order.
        CalendarArticles.all.filter { it.kind == CalendarKind.KOU && it.termIndex == article.index }
            .forEach { candidate -> TextButton({ open(candidate) }) { Text("${candidate.stage} · ${candidate.name}") } }
    } else {
        // names is indexed by termIndex, the same index used for the term lookup.
        TextButton({ open(CalendarArticles.term(article.termIndex)) }) { Text("所属する節気：${SeasonCalendar.names[article.termIndex]}") }
    }
    // The wrap count for neighbour navigation: 24 terms or 72 kou.
    val count = if (article.kind == CalendarKind.TERM) 24 else 72
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // adjacentArticle runs once for the label and again on click; both calls give the same
        // article.
        TextButton({ open(adjacentArticle(article, count, -1)) }) { Text("← ${adjacentArticle(article, count, -1).name}") }
        TextButton({ open(adjacentArticle(article, count, 1)) }) { Text("${adjacentArticle(article, count, 1).name} →") }
    }
    // The composition is looked up by termIndex, so the three kou of a term share its motif and
    // colors.
    DesignerSection("このアプリの絵と配色", composition.motif.name) {
        Text(
            "${composition.motif.name} · ${composition.colors.joinToString("・") { it.name }}",
            fontSize = 14.sp
        )
        composition.colors.forEach { item ->
            TextButton({ colorId = item.id }) { Text("${item.name}の説明") }
        }
        Text("絵と色の組み合わせはアプリ独自の編集です。", color = Muted, fontSize = 12.sp)
    }
    Text(
        "名称・意味の参照：国立天文台。説明は資料をもとにこのアプリで編集しています。現地の天候や開花を予測するものではありません。",
        color = Muted,
        fontSize = 12.sp,
        lineHeight = 21.sp
    )
    // Hands sourceUrl to whatever app handles ACTION_VIEW for that URI.
    TextButton({ context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(article.sourceUrl))) }) {
        Text("出典ページを開く")
    }
    // The dialog shows only while the id resolves through JapaneseColors.find.
    colorId?.let { id ->
        JapaneseColors.find(id)?.let { item -> ColorArticleDialog(item) { colorId = null } }
    }
}

@Composable
fun ColorArticleDialog(color: JapaneseColor, close: () -> Unit) {
    val context = LocalContext.current
    DesignerDialog("色の説明", close) {
        // The swatch fills the whole canvas with the color's argb value.
        Canvas(Modifier.fillMaxWidth().height(90.dp)) { drawRect(Color(color.argb)) }
        Text(color.name, fontSize = 26.sp, fontFamily = FontFamily.Serif)
        Text(color.reading, color = Muted, fontSize = 13.sp)
        Text(color.description, fontSize = 15.sp, lineHeight = 27.sp)
        Text("#${color.hex}", fontSize = 14.sp)
        // The source link appears only when the color has a sourceReference.
        color.sourceReference?.let { source ->
            TextButton({ context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(source.url))) }) {
                Text("色名・読み・色値の出典：${source.title}")
            }
        }
    }
}

@Composable
fun CalendarArticleDialog(article: CalendarArticle, year: Int, close: () -> Unit) {
    // Links inside the dialog change articleId instead of navigating; a different article passed
    // in by the caller resets it.
    var articleId by rememberSaveable(article.id) { mutableStateOf(article.id) }
    // Falls back to the passed article when the stored id is not found.
    val displayed = CalendarArticles.find(articleId) ?: article
    DesignerDialog("暦の説明", close) {
        CalendarArticleBody(displayed, year) { articleId = it.id }
        ArticleBookmark(displayed)
    }
}

@Composable
private fun ArticleBookmark(article: CalendarArticle) {
    val context = LocalContext.current
    val preferences = remember { Preferences(context) }
    // Re-read from preferences whenever the shown article changes, so the label matches the stored
    // bookmarks.
    var bookmarked by remember(article.id) { mutableStateOf(article.id in preferences.favorites()) }
    // The new state is taken from the collection toggleFavorite returns, not by flipping the local
    // flag.
    TextButton({ bookmarked = article.id in preferences.toggleFavorite(article.id) }) {
        Text(if (bookmarked) "しおりを外す" else "しおりを付ける")
    }
}

/** A reading opened on its own page: back, the bookmark of [id] and the scrolling [content]. */
@Composable
internal fun ReadingDetail(id: String, saved: Set<String>, toggle: (String) -> Unit, back: () -> Unit, content: @Composable ColumnScope.() -> Unit) =
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
            TextButton(back) { Text("‹ 戻る") }
            Spacer(Modifier.weight(1f))
            TextButton({ toggle(id) }) {
                Text(if (id in saved) "しおりを外す" else "しおりを付ける")
            }
        }
        // weight(1f) gives the scrolling column the bounded height left below the header row,
        // which verticalScroll needs.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(22.dp), verticalArrangement = Arrangement.spacedBy(16.dp), content = content)
    }

@Composable
fun CalendarDetailScreen(
    article: CalendarArticle,
    now: Instant,
    saved: Set<String>,
    toggle: (String) -> Unit,
    back: () -> Unit,
    open: (String) -> Unit,
    use: (WindowDesign) -> Unit
) {
    var dialogOpen by remember { mutableStateOf(false) }
    ReadingDetail(article.id, saved, toggle, back) {
        // The starting year is taken from now in japanZone, so the year the article shows follows
        // that zone.
        CalendarArticleBody(article, now.atZone(japanZone).year) { open(it.id) }
        Button({ dialogOpen = true }, Modifier.fillMaxWidth()) { Text("この暦をベースに窓を編集") }
    }
    if (dialogOpen) {
        // These states live inside the if block, so closing the dialog drops them and reopening
        // starts again at part 1 with fixed off.
        var part by rememberSaveable { mutableIntStateOf(1) }
        var fixed by rememberSaveable { mutableStateOf(false) }
        // The design is rebuilt only when the article, part or fixed changes.
        val design = remember(article, part, fixed) { CalendarDesigns.create(article, part, fixed) }
        DesignerDialog("暦を飾る", { dialogOpen = false }) {
            SelectionChips("構成", listOf(0, 1, 2), part, { listOf("名前だけ", "名前と一文の説明", "説明中心")[it] }) { part = it }
            // true follows the current calendar as it moves on, and false keeps showing this
            // article.
            SelectionChips("表示する内容", listOf(false, true), fixed, { if (it) "今の暦に合わせて変える" else "この記事を固定" }) { fixed = it }
            Text(
                if (fixed) {
                    "節気・候の移り変わりに合わせて、名前と説明が変わります。"
                } else {
                    "${article.name}の名前と説明を飾り続けます。"
                },
                color = Muted,
                fontSize = 13.sp
            )
            // The preview renders the design at the same now used for the page.
            WindowDesignPreview(design, now, modifier = Modifier.fillMaxWidth().height(240.dp))
            Button({ use(design) }, Modifier.fillMaxWidth()) { Text("この窓を使う") }
        }
    }
}

/**
 * Steps through terms or kou in a circle: term 0 with delta -1 and count 24 gives 23, and kou 71
 * with delta 1 and count 72 gives 0.
 */
private fun adjacentArticle(article: CalendarArticle, count: Int, delta: Int): CalendarArticle =
    if (article.kind == CalendarKind.TERM) {
        CalendarArticles.term(Math.floorMod(article.index + delta, count))
    } else {
        CalendarArticles.kou(Math.floorMod(article.index + delta, count))
    }
