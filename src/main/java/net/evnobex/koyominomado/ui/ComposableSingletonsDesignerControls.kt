/*
 * Keeps fixed Compose label lambdas, each showing one constant Text, created once with the object
 * so every caller reuses the same instance.
 */
package net.evnobex.koyominomado.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsDesignerControls {
  /**
   * The RowScope receiver makes this fit row-scoped content slots such as button content, while
   * lambdas without it fit plain slots.
   */
  internal val dialogCloseLabel: @Composable RowScope.() -> Unit = {
   Text("閉じる")
  }

  internal val searchByNameLabel: @Composable () -> Unit = {
   Text("名前で探す")
  }

  internal val pickerCloseLabel: @Composable RowScope.() -> Unit = {
   Text("閉じる")
  }

  internal val hexInputLabel: @Composable () -> Unit = {
   Text("HEXで指定（例：#526C54）")
  }

  internal val dpSuffixLabel: @Composable () -> Unit = {
   Text("dp")
  }

  internal val decreaseLabel: @Composable RowScope.() -> Unit = {
   Text("−")
  }

  internal val increaseLabel: @Composable RowScope.() -> Unit = {
   Text("＋")
  }
}
