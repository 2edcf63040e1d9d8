package net.evnobex.koyominomado.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each property holds one composable lambda built once, so every recomposition gets the same
 * instance instead of allocating a new one.
 */
object ComposableSingletonsDesignerControls {
  /**
   * RowScope receiver lets this label fill a button or dialog action slot.
   */
  internal val `lambda$_1461312343`: @Composable RowScope.() -> Unit = {
   Text("閉じる")
  }

  internal val `lambda$_1965141497`: @Composable () -> Unit = {
   Text("名前で探す")
  }

  internal val `lambda$1933476522`: @Composable RowScope.() -> Unit = {
   Text("閉じる")
  }

  internal val `lambda$1338421263`: @Composable () -> Unit = {
   Text("HEXで指定（例：#526C54）")
  }

  internal val `lambda$_1966277790`: @Composable () -> Unit = {
   Text("dp")
  }

  /**
   * The minus sign and full-width plus are glyphs, not ASCII, and render as shown.
   */
  internal val `lambda$_1891359273`: @Composable RowScope.() -> Unit = {
   Text("−")
  }

  internal val `lambda$289925262`: @Composable RowScope.() -> Unit = {
   Text("＋")
  }
}
