package net.evnobex.koyominomado.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.evnobex.koyominomado.data.JapaneseColors
import net.evnobex.koyominomado.data.Motifs

/**
 * Kept as a top-level value so every recomposition passes the same lambda instance rather than
 * building a new one. Its receiver type must match the slot it fills, here RowScope.
 */
private val laterLabel: @Composable (RowScope.() -> Unit) = { Text("続きはあとで") }

private val placedOnHomeLabel: @Composable (() -> Unit) = { Text("ホームに置きました") }

private val pinTodayLabel: @Composable (RowScope.() -> Unit) = { Text("今日の一枚を固定して飾る", fontSize = 13.sp) }

/**
 * The counts are read from JapaneseColors.all and Motifs.all each time this composes, so the label
 * follows the list sizes without hard-coded numbers.
 */
private val collectionCountLabel: @Composable (RowScope.() -> Unit) = { Text("${JapaneseColors.all.size}色と${Motifs.all.size}のモチーフ →", fontSize = 12.sp) }

private val readKouDescriptionLabel: @Composable (RowScope.() -> Unit) = { Text("候の説明を読む") }

private val windowIdeasTitle: @Composable (LazyItemScope.() -> Unit) = { EditorialTitle("こんな窓も、暮らしに。") }

private val offlineNote: @Composable (LazyItemScope.() -> Unit) = { Text("毎日の景色は、端末の中から。\n通知も通信も使わず、静かにめぐります。", color = Muted, fontSize = 12.sp, lineHeight = 22.sp) }

private val treasureBoxHeader: @Composable (LazyGridItemScope.() -> Unit) = { Column(verticalArrangement = Arrangement.spacedBy(7.dp)) { SectionLabel("日本の色と、小さな意匠"); EditorialTitle("季節のたから箱"); Text("好きな一色、好きなかたちから。", color = Muted, fontSize = 13.sp) } }

/**
 * Uses the same size as collectionCountLabel, so the tab and the collection link always show
 * matching counts.
 */
private val colorsTabLabel: @Composable (() -> Unit) = { Text("日本の色 ${JapaneseColors.all.size}") }

private val motifsTabLabel: @Composable (() -> Unit) = { Text("モチーフ ${Motifs.all.size}") }

private val clearLabel: @Composable (RowScope.() -> Unit) = { Text("消去") }

private val seasonsTabLabel: @Composable (() -> Unit) = { Text("四季") }

private val bookmarksTabLabel: @Composable (() -> Unit) = { Text("しおり") }

private val noResultsContent: @Composable (ColumnScope.() -> Unit) = { Text("まだ見つかりません"); Text("検索を短くするか、「四季」を選んでみてください。", color = Muted, fontSize = 13.sp) }

/**
 * Passes noResultsContent as the panel content, which is why that lambda takes a ColumnScope
 * receiver.
 */
private val noResultsPanel: @Composable (LazyGridItemScope.() -> Unit) = { SoftPanel(content = noResultsContent) }

/**
 * Credits the colour names, readings and values to the dictionary, and the season grouping to the
 * app itself.
 */
private val colorSourceNote: @Composable (LazyGridItemScope.() -> Unit) = { Text("色名・読み・色値は和色大辞典の掲載値です。季節の分類は本アプリの選定です。", color = Muted, fontSize = 11.sp, lineHeight = 19.sp) }

private val backIcon: @Composable (() -> Unit) = { LineIcon(Mark.BACK) }

private val copyColorCodeLabel: @Composable (RowScope.() -> Unit) = { Text("色コードをコピー", fontSize = 11.sp) }

private val createLabel: @Composable (RowScope.() -> Unit) = { Text("この内容でつくる") }

private val privacyPolicyLabel: @Composable (RowScope.() -> Unit) = { Text("プライバシーポリシー") }
