/*
 * Holds composable lambdas as properties of a singleton object, so each lambda is created once and
 * the same instance can be handed to layout slots. One lazy-list header item computes live counts
 * of articles and entries, and all the other properties render fixed Japanese labels for buttons,
 * the search field and an empty-results row.
 */
package net.evnobex.koyominomado.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import net.evnobex.koyominomado.data.CalendarArticles
import net.evnobex.koyominomado.data.Content
import net.evnobex.koyominomado.data.Kind

object ComposableSingletonsCalendarReading {
    /**
     * Counts are recomputed on each composition. Content.entries are split by kind, so entries of
     * any other kind fall into neither count; for example, 3 articles, 2 SEASON and 1 COLOR
     * entries yield "暦3件・季節の便り2件・色の便り1件".
     */
    internal val readingsHeaderItem: @Composable LazyItemScope.() -> Unit = {
        EditorialTitle("季節を読む")
        val articleCount = CalendarArticles.all.size
        val seasonCount = Content.entries.count { it.kind == Kind.SEASON }
        val colorCount = Content.entries.count { it.kind == Kind.COLOR }
        Text(
            "暦" + articleCount + "件・季節の便り" + seasonCount + "件・色の便り" + colorCount + "件",
            color = Muted,
            fontSize = 12.sp
        )
    }

    internal val privacyPolicyLabel: @Composable RowScope.() -> Unit = {
        Text("プライバシーポリシー")
    }

    /**
     * Has no receiver scope, so it fits slots typed as a plain composable, such as a text field
     * label.
     */
    internal val searchFieldLabel: @Composable () -> Unit = {
        Text("名称・よみ・説明を検索")
    }

    internal val bookmarksLabel: @Composable () -> Unit = {
        Text("しおり")
    }

    internal val notFoundItem: @Composable LazyItemScope.() -> Unit = {
        Text("見つかりませんでした。検索や季節の指定を変えてみてください。")
    }

    internal val sourcesAndPolicyLabel: @Composable RowScope.() -> Unit = {
        Text("このアプリの資料と編集方針")
    }

    /**
     * The RowScope receiver lets this label serve as the content of Row-based slots such as button
     * bodies.
     */
    internal val previousYearLabel: @Composable RowScope.() -> Unit = {
        Text("前年")
    }

    internal val nextYearLabel: @Composable RowScope.() -> Unit = {
        Text("翌年")
    }

    internal val openReferencesLabel: @Composable RowScope.() -> Unit = {
        Text("参照資料を開く")
    }

    internal val backLabel: @Composable RowScope.() -> Unit = {
        Text("戻る")
    }

    internal val displayThisContentLabel: @Composable RowScope.() -> Unit = {
        Text("この内容を飾る")
    }

    internal val createFromExampleLabel: @Composable RowScope.() -> Unit = {
        Text("このお手本でつくる")
    }
}
