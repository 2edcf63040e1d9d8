package net.evnobex.koyominomado.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

// WidgetReading の画面で共有する、状態を持たない固定ラベル
internal object ComposableSingletonsWidgetReading {

    // TextButton 用「戻る」
    val backLabel: @Composable RowScope.() -> Unit = {
        Text("戻る")
    }

    // TextButton 用「暦の記事を開く」
    val openArticleLabel: @Composable RowScope.() -> Unit = {
        Text("暦の記事を開く")
    }

    // TextButton 用「色の出典を見る」
    val colorSourceLabel: @Composable RowScope.() -> Unit = {
        Text("色の出典を見る")
    }

    // 解説項目が 0 件のときの一覧用メッセージ
    val emptyReadingItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            "この窓には解説のある項目がありません。",
            color = Muted,
            fontSize = 14.sp
        )
    }

    // TextButton 用「コピーしてつくる」
    val copyAndCreateLabel: @Composable RowScope.() -> Unit = {
        Text("コピーしてつくる")
    }
}
