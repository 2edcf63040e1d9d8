/*
 * Four Compose screens (today, the colour and motif collection, privacy, and about) built from the
 * app's static catalogs and calendar. Each screen reports what the user picks back to its caller
 * through lambda parameters such as start, open, toggle and back, and keeps no data of its own
 * beyond UI state. CollectionScreen holds the most state: its tab, query and filters live in
 * saveable state, while the open card lives in plain state. The shared label and note lambdas are
 * top-level vals, so each call site reuses one object and does not build a new lambda.
 */
package net.evnobex.koyominomado.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import net.evnobex.koyominomado.R
import net.evnobex.koyominomado.data.CalendarArticles
import net.evnobex.koyominomado.data.ColorCatalog
import net.evnobex.koyominomado.data.JapaneseColor
import net.evnobex.koyominomado.data.JapaneseColors
import net.evnobex.koyominomado.data.Motif
import net.evnobex.koyominomado.data.Motifs
import net.evnobex.koyominomado.data.Season
import net.evnobex.koyominomado.data.SeasonCalendar
import net.evnobex.koyominomado.data.SeasonalCompositions
import net.evnobex.koyominomado.data.japanZone
import net.evnobex.koyominomado.design.DesignContentResolver
import net.evnobex.koyominomado.design.DesignExamples
import net.evnobex.koyominomado.design.DesignStarts
import net.evnobex.koyominomado.design.Field
import net.evnobex.koyominomado.design.HostSize
import net.evnobex.koyominomado.design.QuickDesign
import net.evnobex.koyominomado.design.TemplateFamilies
import net.evnobex.koyominomado.design.WindowDesign

/**
 * Text for the button that dismisses the placed-on-home notice in TodayScreen.
 */
private val laterLabel: @Composable (RowScope.() -> Unit) = { Text("続きはあとで") }

/**
 * Has no RowScope receiver because SoftPanel calls it directly, not through a button's content
 * slot.
 */
private val placedOnHomeLabel: @Composable (() -> Unit) = { Text("ホームに置きました") }

private val pinTodayLabel: @Composable (RowScope.() -> Unit) = { Text("今日の一枚を固定して飾る", fontSize = 13.sp) }

/**
 * The counts come from the whole catalogs when this composes: with 250 colours and 40 motifs it
 * reads 250色と40のモチーフ →.
 */
private val collectionCountLabel: @Composable (RowScope.() -> Unit) = { Text("${JapaneseColors.all.size}色と${Motifs.all.size}のモチーフ →", fontSize = 12.sp) }

private val readKouDescriptionLabel: @Composable (RowScope.() -> Unit) = { Text("候の説明を読む") }

private val windowIdeasTitle: @Composable (LazyItemScope.() -> Unit) = { EditorialTitle("こんな窓も、暮らしに。") }

/**
 * TodayScreen and PrivacyScreen both use this value, so the two screens always show the same
 * wording.
 */
private val offlineNote: @Composable (LazyItemScope.() -> Unit) = { Text("毎日の景色は、端末の中から。\n通知も通信も使わず、静かにめぐります。", color = Muted, fontSize = 12.sp, lineHeight = 22.sp) }

/**
 * Takes a grid item receiver because CollectionScreen places it as a full-span grid row.
 */
private val treasureBoxHeader: @Composable (LazyGridItemScope.() -> Unit) = { Column(verticalArrangement = Arrangement.spacedBy(7.dp)) { SectionLabel("日本の色と、小さな意匠"); EditorialTitle("季節のたから箱"); Text("好きな一色、好きなかたちから。", color = Muted, fontSize = 13.sp) } }

/**
 * The tab counts use the full catalogs, not the filtered lists, so they do not change while the
 * user searches.
 */
private val colorsTabLabel: @Composable (() -> Unit) = { Text("日本の色 ${JapaneseColors.all.size}") }

private val motifsTabLabel: @Composable (() -> Unit) = { Text("モチーフ ${Motifs.all.size}") }

private val clearLabel: @Composable (RowScope.() -> Unit) = { Text("消去") }

/**
 * This chip clears both the season filter and the bookmarks filter.
 */
private val seasonsTabLabel: @Composable (() -> Unit) = { Text("四季") }

private val bookmarksTabLabel: @Composable (() -> Unit) = { Text("しおり") }

/**
 * Points the user to the 四季 chip, which removes every filter except the search text.
 */
private val noResultsContent: @Composable (ColumnScope.() -> Unit) = { Text("まだ見つかりません"); Text("検索を短くするか、「四季」を選んでみてください。", color = Muted, fontSize = 13.sp) }

private val noResultsPanel: @Composable (LazyGridItemScope.() -> Unit) = { SoftPanel(content = noResultsContent) }

/**
 * Only the colours tab shows this note.
 */
private val colorSourceNote: @Composable (LazyGridItemScope.() -> Unit) = { Text("色名・読み・色値は和色大辞典の掲載値です。季節の分類は本アプリの選定です。", color = Muted, fontSize = 11.sp, lineHeight = 19.sp) }

/**
 * Collection, Privacy and About all use this icon for their back button.
 */
private val backIcon: @Composable (() -> Unit) = { LineIcon(Mark.BACK) }

private val copyColorCodeLabel: @Composable (RowScope.() -> Unit) = { Text("色コードをコピー", fontSize = 11.sp) }

/**
 * Both the colour card and the motif card use this label.
 */
private val createLabel: @Composable (RowScope.() -> Unit) = { Text("この内容でつくる") }

private val privacyPolicyLabel: @Composable (RowScope.() -> Unit) = { Text("プライバシーポリシー") }

/**
 * Today: the day's solar term and kō, today's picture, the way into the collection, window ideas
 * from the recommended examples, and the privacy link. [placed] shows the notice of a window just
 * placed on the home screen, which [later] closes; [start] opens a new window in the studio.
 */
@Composable
fun TodayScreen(
    now: Instant,
    placed: Boolean,
    later: () -> Unit,
    open: (String) -> Unit,
    collection: () -> Unit,
    privacy: () -> Unit,
    start: (WindowDesign) -> Unit,
) {
    // Keyed on now, so the term and kō are worked out again only when the instant changes, using
    // the calendar date in japanZone and not in the device zone.
    val day = remember(now) { SeasonCalendar.forDate(now.atZone(japanZone).toLocalDate()) }
    // Has no key, so the preview design is created once, while the changing now reaches the
    // preview through its own argument.
    val today = remember { QuickDesign.create(0) }
    // The card previews a remembered design for the id, with HostSize taken from that design's
    // frame so the preview keeps the frame's proportions. A tap calls QuickDesign.create(id) again
    // and passes that result, not the remembered one.
    val sampleCard: @Composable (Int) -> Unit = { id ->
        val design = remember(id) { QuickDesign.create(id) }
        val example = DesignExamples.catalog[id]
        TemplateCard(example.name, design, now, example.description, HostSize(design.frame.width, design.frame.height)) { start(QuickDesign.create(id)) }
    }
    LazyColumn(contentPadding = PaddingValues(22.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        item {
            EditorialTitle(day.term.name)
            Text(day.micro.name, fontSize = 17.sp)
            // Opens the article that CalendarArticles.kou gives for today's kō index.
            TextButton({ open(CalendarArticles.kou(day.micro.index).id) }, content = readKouDescriptionLabel)
        }
        // Shown only while placed is true; the later callback is how the caller closes it.
        if (placed) item { SoftPanel { placedOnHomeLabel(); TextButton(later, content = laterLabel) } }
        item {
            WindowDesignPreview(today, now, modifier = Modifier.fillMaxWidth().height(240.dp))
            // The new window keeps what today's picture shows, fixed at this moment.
            Button({ start(DesignContentResolver.freeze(QuickDesign.create(0), now)) }, Modifier.fillMaxWidth(), content = pinTodayLabel)
            TextButton(collection, content = collectionCountLabel)
        }
        item(content = windowIdeasTitle)
        // Adds one card for each recommended example. All cards share one content type, so Compose
        // can reuse their compositions as they scroll.
        items(TemplateFamilies.recommended.size, contentType = SampleCardContentType) { SampleCardItemContent(TemplateFamilies.recommended, sampleCard)(this, it) }
        item(content = offlineNote)
        item { TextButton(privacy, content = privacyPolicyLabel) }
    }
}

/**
 * 季節のたから箱: the colours and the motifs, narrowed by a search, a season (a colour's seasons
 * are those of the compositions that use it) or the bookmarks. A colour opens its card, which
 * copies its code, keeps its bookmark by name as the grid marks it, and starts a window from it;
 * a motif's card starts one from the motif.
 */
@Composable
fun CollectionScreen(now: Instant, saved: Set<String>, toggle: (String) -> Unit, start: (WindowDesign) -> Unit, back: () -> Unit) {
    // 0 is the colours tab and 1 is the motifs tab. This and the three filters below are saveable,
    // so they survive activity recreation.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    var query by rememberSaveable { mutableStateOf("") }
    var season by rememberSaveable { mutableStateOf<Season?>(null) }
    var savedOnly by rememberSaveable { mutableStateOf(false) }
    // Plain remember, so an open card closes on recreation even though the filters stay.
    var openColor by remember { mutableStateOf<JapaneseColor?>(null) }
    var openMotif by remember { mutableStateOf<Motif?>(null) }
    val clipboard = LocalClipboardManager.current
    // An item shows only when all three checks pass: no season chosen or the item has that season;
    // bookmarks off or the item's name is bookmarked; and the normalised text contains the
    // normalised query. Bookmarks are matched by name, not id.
    fun shown(name: String, text: String, seasons: List<Season>) =
        (season == null || season in seasons) && (!savedOnly || name in saved) &&
            CalendarArticles.searchKey(text).contains(CalendarArticles.searchKey(query))
    // A colour's seasons are those of every composition whose colorIds include it. A colour used
    // by two compositions of one season and one of another gets a three-entry list, and choosing
    // either season keeps it. A colour in no composition is hidden whenever a season is chosen.
    val colors = JapaneseColors.all.filter { c -> shown(c.name, "${c.name} ${c.reading} ${c.note}", SeasonalCompositions.all.filter { c.id in it.colorIds }.map { it.season }) }
    // A motif has exactly one season, and only its name is searched.
    val motifs = Motifs.all.filter { m -> shown(m.name, m.name, listOf(m.season)) }
    val full: LazyGridItemSpanScope.() -> GridItemSpan = { GridItemSpan(maxLineSpan) }
    // Adaptive cells fit as many columns of at least 96 dp as the width allows. At 316 dp inside
    // the padding, (316+10)/(96+10) gives 3 columns.
    LazyVerticalGrid(GridCells.Adaptive(96.dp), contentPadding = PaddingValues(22.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        item(span = full) { IconButton(back, content = backIcon) }
        item(span = full, content = treasureBoxHeader)
        item(span = full) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                TabRow(tab, containerColor = Color.Transparent) {
                    Tab(tab == 0, { tab = 0 }, text = colorsTabLabel)
                    Tab(tab == 1, { tab = 1 }, text = motifsTabLabel)
                }
                // The clear button appears only while there is query text.
                OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(), singleLine = true, leadingIcon = { LineIcon(Mark.SEARCH) }, trailingIcon = { if (query.isNotEmpty()) TextButton({ query = "" }, content = clearLabel) })
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    FilterChip(season == null && !savedOnly, { season = null; savedOnly = false }, seasonsTabLabel)
                    // Picking a season also turns off bookmarks, so through the chips the two
                    // filters never apply at once, even though shown could combine them.
                    Season.entries.forEach { s -> FilterChip(season == s, { season = s; savedOnly = false }, { Text(s.label) }) }
                    // Picking bookmarks clears the season.
                    FilterChip(savedOnly, { season = null; savedOnly = true }, bookmarksTabLabel)
                }
            }
        }
        // The cells share out a fixed height between picture and name, so each gets one.
        if (tab == 0) items(colors.size, CatalogColorItemKey({ (it as JapaneseColor).id }, colors)::invoke, contentType = CatalogColorItemContentType(CatalogNullContentType, colors)) { i ->
            Box(Modifier.height(112.dp)) { CatalogColorItem(colors, { openColor = it }, saved)(this@items, i) }
        }
        // Keyed by motif id, so a cell keeps its state when filtering moves it.
        if (tab == 1) items(motifs.size, CatalogMotifItemKey({ (it as Motif).id }, motifs)::invoke, contentType = CatalogMotifItemContentType(CatalogNullContentType, motifs)) { i ->
            Box(Modifier.height(112.dp)) { CatalogMotifItem(motifs, now, { openMotif = it })(this@items, i) }
        }
        // The empty panel checks only the list for the current tab.
        if ((if (tab == 0) colors else motifs).isEmpty()) item(span = full, content = noResultsPanel)
        if (tab == 0) item(span = full, content = colorSourceNote)
    }
    // The card stays open while openColor is non-null; dismissing it sets openColor back to null.
    openColor?.let { c ->
        DesignerDialog(c.name, { openColor = null }) {
            // The swatch is drawn from the colour's argb value, while the text below shows its
            // hex.
            Box(Modifier.fillMaxWidth().height(90.dp).background(Color(c.argb)))
            Text(c.reading, color = Muted, fontSize = 13.sp)
            Text(c.description, fontSize = 15.sp, lineHeight = 27.sp)
            Text("#${c.hex}", fontSize = 14.sp)
            // Copies the code with a leading # added, the same form shown above.
            TextButton({ clipboard.setText(AnnotatedString("#${c.hex}")) }, content = copyColorCodeLabel)
            // The label follows saved from the caller, so it changes once the caller's set
            // reflects the toggle.
            TextButton({ toggle(c.name) }) { Text(if (c.name in saved) "しおりを外す" else "しおりを付ける") }
            // Starts a window from the colour's id, not its name.
            Button({ start(DesignStarts.color(c.id)) }, Modifier.fillMaxWidth(), content = createLabel)
        }
    }
    openMotif?.let { m ->
        DesignerDialog(m.name, { openMotif = null }) {
            Text(m.caption, color = Muted, fontSize = 13.sp)
            // A motif's card has no bookmark or copy action; it only starts a window from the
            // motif id.
            Button({ start(DesignStarts.motif(m.id)) }, Modifier.fillMaxWidth(), content = createLabel)
        }
    }
}

/**
 * Privacy and data handling, in the notes the app already states: where the daily content comes
 * from and how a picked photo is kept.
 */
@Composable
fun PrivacyScreen(back: () -> Unit) =
    LazyColumn(contentPadding = PaddingValues(22.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        // PrivacyScreen has no state and just lists its items in a fixed order.
        item { IconButton(back, content = backIcon) }
        item { ScreenTitle("プライバシーとデータ処理") }
        item(content = offlineNote)
        item(content = imageCopyNotice)
    }

/**
 * About the app and where its names and meanings come from: the date basis of this year's terms,
 * the source notes the windows show for the term and kō, and the colour catalogue's credit.
 */
@Composable
fun AboutScreen(now: Instant, back: () -> Unit) {
    // Resolves today's quick design at now and collects the SOURCE field of every resolved value.
    // Blank entries and duplicates are dropped. Keyed on now.
    val notes = remember(now) { DesignContentResolver.resolve(QuickDesign.create(0), now).values.values.mapNotNull { it.fields[Field.SOURCE] }.filter { it.isNotBlank() }.distinct() }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(22.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        IconButton(back, content = backIcon)
        ScreenTitle(stringResource(R.string.app_name))
        Text(stringResource(R.string.widget_description), fontSize = 15.sp)
        SectionLabel("このアプリと名前・意味の参照について")
        // Takes the year in japanZone and lists the distinct bases of that year's terms, joined
        // with 、. If all terms share one basis, a single description is shown.
        Text("日付の基準：" + SeasonCalendar.terms(now.atZone(japanZone).year).map { it.basis.description }.distinct().joinToString("、"), color = Muted, fontSize = 13.sp)
        notes.forEach { Text(it, color = Muted, fontSize = 13.sp) }
        // Credits the first catalog reference together with the date it was verified.
        Text("色名・読み・色値の出典：${ColorCatalog.reference(0).title}（${ColorCatalog.verifiedOn}）", color = Muted, fontSize = 13.sp)
    }
}
