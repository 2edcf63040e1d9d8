package net.evnobex.koyominomado.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.unit.sp
import net.evnobex.koyominomado.data.JapaneseColors

/**
 * These lambdas are built once, when the object is first loaded, and shared by every caller.
 * Nothing here may capture per-call state.
 */
object ComposableSingletons {
  // Stable, keyed composable lambdas shared by the seasonal source editor.
  object SeasonalSourceEditorKt {
    /**
     * Each integer key must stay unique among these lambdas, because Compose uses it to tell the
     * composition groups apart. The false argument marks the lambda as untracked, so it holds no
     * captured state to follow.
     */
    internal val separateCombinationButtonText: @Composable RowScope.() -> Unit =
        composableLambdaInstance(
            -1230556909,
            false,
            @Composable
            fun RowScope.() {
              Text(text = "別の組み合わせにする")
            }) as @Composable RowScope.() -> Unit

    internal val deleteTextButtonText: @Composable RowScope.() -> Unit =
        composableLambdaInstance(
            1296819421,
            false,
            @Composable
            fun RowScope.() {
              Text(text = "削除")
            }) as @Composable RowScope.() -> Unit

    internal val addColorButtonText: @Composable RowScope.() -> Unit =
        composableLambdaInstance(
            -1777013918,
            false,
            @Composable
            fun RowScope.() {
              Text(text = "色を追加")
            }) as @Composable RowScope.() -> Unit

    internal val selectMotifButtonText: @Composable RowScope.() -> Unit =
        composableLambdaInstance(
            -104290422,
            false,
            @Composable
            fun RowScope.() {
              Text(text = "モチーフを選ぶ")
            }) as @Composable RowScope.() -> Unit

    internal val closeTextButtonText: @Composable RowScope.() -> Unit =
        composableLambdaInstance(
            -723209951,
            false,
            @Composable
            fun RowScope.() {
              Text(text = "閉じる")
            }) as @Composable RowScope.() -> Unit

    internal val notFoundText: @Composable LazyGridItemScope.() -> Unit =
        composableLambdaInstance(
            -1187246575,
            false,
            @Composable
            fun LazyGridItemScope.() {
              // The wording and styling match notFoundItemText, but the key is separate. Editing
              // one copy does not change the other.
              Text(text = "見つかりませんでした。名前を短くしてみてください。", color = Muted, fontSize = 13.sp)
            }) as @Composable LazyGridItemScope.() -> Unit

    /**
     * The label matches closeTextButtonText, but this is a separate instance with its own key, so
     * the two buttons can diverge safely.
     */
    internal val closeDialogButtonText: @Composable RowScope.() -> Unit =
        composableLambdaInstance(
            656761644,
            false,
            @Composable
            fun RowScope.() {
              Text(text = "閉じる")
            }) as @Composable RowScope.() -> Unit

    internal val colorCountText: @Composable () -> Unit =
        composableLambdaInstance(
            -318917357,
            false,
            @Composable
            {
              // The count comes from JapaneseColors.all.size each time this runs, so the label
              // tracks the list's length with no hard-coded number. An empty list would show 0.
              Text(text = "${JapaneseColors.all.size}色から名前・よみ・HEXで探す")
            }) as @Composable () -> Unit

    internal val notFoundItemText: @Composable LazyGridItemScope.() -> Unit =
        composableLambdaInstance(
            -262949828,
            false,
            @Composable
            fun LazyGridItemScope.() {
              Text(text = "見つかりませんでした。名前を短くしてみてください。", color = Muted, fontSize = 13.sp)
            }) as @Composable LazyGridItemScope.() -> Unit

    internal val createColorHexButtonText: @Composable RowScope.() -> Unit =
        composableLambdaInstance(
            399232699,
            false,
            @Composable
            fun RowScope.() {
              Text(text = "HEXで自分の色を作る")
            }) as @Composable RowScope.() -> Unit
  }
}
