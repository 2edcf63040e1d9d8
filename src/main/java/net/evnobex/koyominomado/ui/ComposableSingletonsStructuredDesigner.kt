/*
 * Holds fixed Compose lambdas for the structured designer's icons, labels and empty-region
 * placeholder, so each one exists as a single instance. None of them reads state or parameters;
 * each only draws constant Japanese text. The receiver type of each lambda matches the slot it is
 * passed to: RowScope for row content, ColumnScope for panel content, LazyItemScope for a lazy
 * list item, and no receiver for plain slots.
 */
package net.evnobex.koyominomado.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/** コンポーザブル本体はレシーバー・定数のみのため、単一インスタンスとして構成可能なラムダを用意する */
internal object ComposableSingletonsStructuredDesigner {
  /**
   * Both history icons use a 22sp font with a 24sp line height on one line, so they render at the
   * same size; change the two together to keep them matched.
   */
  internal val undoIcon: @Composable () -> Unit =
    @Composable
    {
      Text(text = "\u21B6", fontSize = 22.sp, lineHeight = 24.sp, maxLines = 1)
    }

  internal val redoIcon: @Composable () -> Unit =
    @Composable
    {
      Text(text = "\u21B7", fontSize = 22.sp, lineHeight = 24.sp, maxLines = 1)
    }

  internal val compareSavedButtonText: @Composable RowScope.() -> Unit =
    @Composable
    {
      Text(text = "保存済みと比較", fontSize = 12.sp)
    }

  internal val revertToSharedText: @Composable RowScope.() -> Unit =
    @Composable
    {
      Text(text = "この窓を共通の内容に戻す")
    }

  /**
   * Shown for a region with nothing in it: a heading line, then a smaller 13sp hint pointing to
   * the add-picture and add-text actions and noting that the region may be left blank.
   */
  internal val softPanelEmptyContent: @Composable ColumnScope.() -> Unit =
    @Composable
    {
      Text(text = "この領域は空です")
      Text(
        text = "「＋ 絵」や「＋ 文字」から選んでください。空白のまま残すこともできます。",
        fontSize = 13.sp,
      )
    }

  /**
   * Wraps the empty-region content in a SoftPanel as a lazy list item; softPanelEmptyContent is
   * read only when the item is composed, so declaration order does not matter.
   */
  internal val softPanelItem: @Composable LazyItemScope.() -> Unit =
    @Composable
    { SoftPanel(content = softPanelEmptyContent) }

  internal val adjustText: @Composable RowScope.() -> Unit =
    @Composable { Text(text = "調整") }

  /**
   * Labels given 12sp are smaller than the unsized ones, which keep the default text style.
   */
  internal val duplicateText: @Composable RowScope.() -> Unit =
    @Composable { Text(text = "複製", fontSize = 12.sp) }

  internal val nextRowText: @Composable RowScope.() -> Unit =
    @Composable
    {
      Text(text = "別の行へ", fontSize = 12.sp)
    }

  internal val deleteText: @Composable RowScope.() -> Unit =
    @Composable
    {
      Text(text = "削除", fontSize = 12.sp)
    }

  /**
   * This note says the window name is only for management and is not shown in the window.
   */
  internal val nameNoteText: @Composable () -> Unit =
    @Composable { Text(text = "管理用の名前です。窓には表示しません。") }

  internal val windowNameLabel: @Composable () -> Unit =
    @Composable { Text(text = "窓の名前（任意）") }

  internal val windowNameExample: @Composable () -> Unit =
    @Composable { Text(text = "例：秋の窓") }

  internal val overallLookText: @Composable RowScope.() -> Unit =
    @Composable
    {
      Text(text = "窓全体の見た目", fontSize = 12.sp)
    }

  internal val changeHowText: @Composable RowScope.() -> Unit =
    @Composable
    {
      Text(text = "変わり方", fontSize = 12.sp)
    }

  /**
   * A bare ellipsis at the default size.
   */
  internal val ellipsisText: @Composable RowScope.() -> Unit =
    @Composable { Text(text = "…") }

  internal val regionListText: @Composable RowScope.() -> Unit =
    @Composable
    {
      Text(text = "領域の一覧", fontSize = 12.sp)
    }

  internal val addRegionText: @Composable RowScope.() -> Unit =
    @Composable { Text(text = "領域を追加") }

  internal val addOverlappingRegionText: @Composable RowScope.() -> Unit =
    @Composable
    {
      Text(text = "重ねる領域を追加")
    }

  internal val addRowText: @Composable RowScope.() -> Unit =
    @Composable { Text(text = "行を追加") }

  internal val addColumnText: @Composable RowScope.() -> Unit =
    @Composable { Text(text = "列を追加") }

  internal val mergeSelectedText: @Composable RowScope.() -> Unit =
    @Composable
    {
      Text(text = "選んだセルを結合")
    }

  internal val groupIntoOneText: @Composable RowScope.() -> Unit =
    @Composable
    {
      Text(text = "ひとつの領域にまとめる")
    }

  /**
   * Front and back labels for moving a region within the stacking order of overlapping regions.
   */
  internal val toFrontText: @Composable RowScope.() -> Unit =
    @Composable
    {
      Text(text = "手前へ")
    }

  internal val toBackText: @Composable RowScope.() -> Unit =
    @Composable
    {
      Text(text = "奥へ")
    }

  internal val duplicateRegionText: @Composable RowScope.() -> Unit =
    @Composable { Text(text = "領域を複製") }

  internal val deleteRegionText: @Composable RowScope.() -> Unit =
    @Composable { Text(text = "この領域を削除") }

  /**
   * Label for the region name field, with no receiver like windowNameLabel.
   */
  internal val regionNameLabel: @Composable () -> Unit =
    @Composable { Text(text = "領域の名前") }
}
