/*
 * Keeps one row-scoped label lambda, created once with the object, for a button that copies the
 * contact address.
 */
package net.evnobex.koyominomado.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsPrivacyContent {
  internal val copyContactLabel: @Composable RowScope.() -> Unit = {
   Text("問い合わせ先をコピー")
  }
}
