package net.evnobex.koyominomado.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Labels for the discard-or-continue prompt shown when leaving with unsaved edits.
 */
object ComposableSingletonsEditorExitGuard {
  internal val `lambda$_1601612109`: @Composable RowScope.() -> Unit = {
   Text("破棄して移動")
  }

  internal val `lambda$_2036117707`: @Composable RowScope.() -> Unit = {
   Text("編集を続ける")
  }

  /**
   * No receiver, so this fits a title or text slot.
   */
  internal val `lambda$1843710202`: @Composable () -> Unit = {
   Text("変更を保存せずに移動しますか？")
  }
}
