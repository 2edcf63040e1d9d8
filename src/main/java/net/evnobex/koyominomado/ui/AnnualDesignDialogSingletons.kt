/*
 * Provides four fixed Japanese text labels as RowScope composable lambdas, kept in an object so
 * callers reuse one lambda instance across recompositions.
 */
package net.evnobex.koyominomado.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object AnnualDesignDialogSingletons {
    val prevYear: @Composable RowScope.() -> Unit = { Text("前年") }
    val nextYear: @Composable RowScope.() -> Unit = { Text("翌年") }
    val mostCharsDay: @Composable RowScope.() -> Unit = { Text("文字量が最も多かった日を見る") }
    val showMore: @Composable RowScope.() -> Unit = { Text("さらに表示") }
}
