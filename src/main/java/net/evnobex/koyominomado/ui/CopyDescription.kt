/*
 * Sets a copy button's accessibility content description to a fixed prefix followed by the bound
 * design's title.
 */
package net.evnobex.koyominomado.ui

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

import net.evnobex.koyominomado.design.WindowDesign

/** 複製ボタンの説明。読み上げにも設計名を含める。 */
internal class CopyDescription(
    private val design: WindowDesign,
) {
    operator fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.contentDescription = "コピーしてつくる：${design.title}"
    }
}
