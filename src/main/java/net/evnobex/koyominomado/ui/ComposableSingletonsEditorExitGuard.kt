/*
 * Keeps three constant labels for a prompt before leaving unsaved edits: the question text and two
 * row-scoped choices, discard or keep editing.
 */
package net.evnobex.koyominomado.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsEditorExitGuard {
  internal val discardAndLeaveLabel: @Composable RowScope.() -> Unit = {
   Text("破棄して移動")
  }

  internal val keepEditingLabel: @Composable RowScope.() -> Unit = {
   Text("編集を続ける")
  }

  internal val leaveWithoutSavingQuestion: @Composable () -> Unit = {
   Text("変更を保存せずに移動しますか？")
  }
}
