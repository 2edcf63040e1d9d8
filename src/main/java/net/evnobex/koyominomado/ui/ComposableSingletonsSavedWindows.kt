/*
 * Holds the fixed text pieces of the saved-windows screen as composable lambdas stored on an
 * object. Each lambda is created once and then reused, so callers pass the same instances into
 * slots instead of building new lambdas on every recomposition. Receiver types follow the slot
 * each one fills: RowScope for row content, LazyGridItemScope for a grid item, ColumnScope for the
 * panel body, and no receiver for plain label slots. Every property is read-only and takes no
 * input.
 */
package net.evnobex.koyominomado.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp

object ComposableSingletonsSavedWindows {
  /**
   * The RowScope receiver means this can only be invoked from inside a row-scoped content slot.
   */
  internal val createWindowLabel: @Composable RowScope.() -> Unit = {
    Text(text = "\u65B0\u3057\u3044\u7A93\u3092\u3064\u304F\u308B")
  }

  /**
   * This must stay declared above noSavedWindowsItem, which reads it. Object properties initialize
   * in declaration order, so moving it below would leave that reference null at initialization.
   */
  internal val noSavedWindowsContent: @Composable ColumnScope.() -> Unit = {
    Text(text = "\u4FDD\u5B58\u3057\u305F\u7A93\u306F\u307E\u3060\u3042\u308A\u307E\u305B\u3093")
    Text(text = "\u7DE8\u96C6\u753B\u9762\u3067\u300C\u4FDD\u5B58\u300D\u3092\u62BC\u3059\u3068\u3001\u3053\u306E\u4E00\u89A7\u306B\u6B8B\u308A\u307E\u3059\u3002",
        color = Muted, fontSize = 13.sp)
  }

  /**
   * Grid item that stretches to the width the grid gives it and places noSavedWindowsContent
   * inside SoftPanel as its body.
   */
  internal val noSavedWindowsItem: @Composable LazyGridItemScope.() -> Unit = {
    SoftPanel(Modifier.fillMaxWidth(), content = ComposableSingletonsSavedWindows.noSavedWindowsContent)
  }

  internal val copyAndCreateLabel: @Composable RowScope.() -> Unit = {
    Text(text = "\u30B3\u30D4\u30FC\u3057\u3066\u3064\u304F\u308B")
  }

  /**
   * This holds the same text as nameFieldLabel but takes a RowScope receiver, so the two lambdas
   * can't be swapped for each other.
   */
  internal val renameLabel: @Composable RowScope.() -> Unit = {
    Text(text = "\u540D\u524D")
  }

  internal val deleteLabel: @Composable RowScope.() -> Unit = {
    Text(text = "\u524A\u9664")
  }

  internal val configureLabel: @Composable RowScope.() -> Unit = {
    Text(text = "\u8A2D\u5B9A\u3059\u308B")
  }

  internal val windowNameFieldLabel: @Composable () -> Unit = {
    Text(text = "\u7A93\u306E\u540D\u524D")
  }

  internal val nameFieldLabel: @Composable () -> Unit = {
    Text(text = "\u540D\u524D")
  }

  internal val saveLabel: @Composable RowScope.() -> Unit = {
    Text(text = "\u4FDD\u5B58")
  }

  /**
   * This holds the same text as deleteCancelLabel, but the two are separate instances, so editing
   * one leaves the other unchanged.
   */
  internal val renameCancelLabel: @Composable RowScope.() -> Unit = {
    Text(text = "\u30AD\u30E3\u30F3\u30BB\u30EB")
  }

  internal val deleteQuestion: @Composable () -> Unit = {
    Text(text = "\u3053\u306E\u7A93\u3092\u524A\u9664\u3057\u307E\u3059\u304B\uFF1F")
  }

  internal val confirmDeleteLabel: @Composable RowScope.() -> Unit = {
    Text(text = "\u524A\u9664\u3059\u308B")
  }

  internal val deleteCancelLabel: @Composable RowScope.() -> Unit = {
    Text(text = "\u30AD\u30E3\u30F3\u30BB\u30EB")
  }
}
