package net.evnobex.koyominomado.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import net.evnobex.koyominomado.data.JapaneseColors

/**
 * These lambdas are built once, when the object is first loaded, and shared by every caller.
 * Nothing here may capture per-call state.
 */
object ComposableSingletons {
  // Stable composable lambdas shared by the seasonal source editor.
  object SeasonalSourceEditor {
    internal val separateCombinationButtonText: @Composable RowScope.() -> Unit = {
      Text(text = "別の組み合わせにする")
    }

    internal val deleteTextButtonText: @Composable RowScope.() -> Unit = {
      Text(text = "削除")
    }

    internal val addColorButtonText: @Composable RowScope.() -> Unit = {
      Text(text = "色を追加")
    }

    internal val selectMotifButtonText: @Composable RowScope.() -> Unit = {
      Text(text = "モチーフを選ぶ")
    }

    internal val closeTextButtonText: @Composable RowScope.() -> Unit = {
      Text(text = "閉じる")
    }

    internal val notFoundText: @Composable LazyGridItemScope.() -> Unit = {
      // The wording and styling match notFoundItemText, but the value is separate. Editing
      // one copy does not change the other.
      Text(text = "見つかりませんでした。名前を短くしてみてください。", color = Muted, fontSize = 13.sp)
    }

    /**
     * The label matches closeTextButtonText, but this is a separate instance, so
     * the two buttons can diverge safely.
     */
    internal val closeDialogButtonText: @Composable RowScope.() -> Unit = {
      Text(text = "閉じる")
    }

    internal val colorCountText: @Composable () -> Unit = {
      // The count comes from JapaneseColors.all.size each time this runs, so the label
      // tracks the list's length with no hard-coded number. An empty list would show 0.
      Text(text = "${JapaneseColors.all.size}色から名前・よみ・HEXで探す")
    }

    internal val notFoundItemText: @Composable LazyGridItemScope.() -> Unit = {
      Text(text = "見つかりませんでした。名前を短くしてみてください。", color = Muted, fontSize = 13.sp)
    }

    internal val createColorHexButtonText: @Composable RowScope.() -> Unit = {
      Text(text = "HEXで自分の色を作る")
    }
  }
}
