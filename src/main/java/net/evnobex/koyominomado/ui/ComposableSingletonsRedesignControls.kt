/*
 * Holds fixed composable lambdas that each draw one Material 3 Text with a literal caption. As
 * properties of an object, each lambda is created once, so every caller receives the same
 * instance. Most declare a RowScope receiver so they fit content parameters typed RowScope.() ->
 * Unit.
 */
package net.evnobex.koyominomado.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

// Shared button and label contents used by the redesign controls.
internal object ComposableSingletonsRedesignControls {
  /**
   * Each lambda takes nothing from its caller, so the caption cannot vary at runtime, and changing
   * a label means editing its string literal here.
   */
  internal val otherCombinationLabel: @Composable RowScope.() -> Unit = {
      androidx.compose.material3.Text(text = "絵と色を別の組み合わせに")
  }
  internal val clearOverridesLabel: @Composable RowScope.() -> Unit = {
      androidx.compose.material3.Text(text = "個別指定をすべて外して合わせる")
  }
  internal val addCommonThreeColorsLabel: @Composable RowScope.() -> Unit = {
      androidx.compose.material3.Text(text = "共通の三色を追加する")
  }
  /**
   * This label has the same text as secondChangeLabel, but the two are separate values, so
   * editing one leaves the other unchanged.
   */
  internal val firstChangeLabel: @Composable RowScope.() -> Unit = {
      androidx.compose.material3.Text(text = "変更")
  }
  internal val revertLabel: @Composable RowScope.() -> Unit = {
      androidx.compose.material3.Text(text = "戻す")
  }
  internal val secondChangeLabel: @Composable RowScope.() -> Unit = {
      androidx.compose.material3.Text(text = "変更")
  }
  internal val toCommonSettingsLabel: @Composable RowScope.() -> Unit = {
      androidx.compose.material3.Text(text = "共通設定へ")
  }
  internal val backgroundColorNameLabel: @Composable RowScope.() -> Unit = {
      androidx.compose.material3.Text(text = "窓・領域の背景色名")
  }
  internal val addTwoColorNamesLabel: @Composable RowScope.() -> Unit = {
      androidx.compose.material3.Text(text = "色1・色2の名前を一緒に追加")
  }
  internal val addThreeColorNamesLabel: @Composable RowScope.() -> Unit = {
      androidx.compose.material3.Text(text = "3色の名前を一緒に追加")
  }
  internal val colorAndMotifSentenceLabel: @Composable RowScope.() -> Unit = {
      androidx.compose.material3.Text(text = "色とモチーフを文章につなぐ")
  }
  internal val seasonTaglineLabel: @Composable RowScope.() -> Unit = {
      androidx.compose.material3.Text(text = "季節のひとこと")
  }
  /**
   * This is the only label without a RowScope receiver, so it fits a plain () -> Unit slot and
   * cannot be passed where RowScope content is required.
   */
  internal val connectorTextLabel: @Composable () -> Unit = {
      androidx.compose.material3.Text(text = "つなぎの文字")
  }
  internal val moveLeftLabel: @Composable RowScope.() -> Unit = {
      androidx.compose.material3.Text(text = "左へ")
  }
  internal val deleteLabel: @Composable RowScope.() -> Unit = {
      androidx.compose.material3.Text(text = "削除")
  }
  /**
   * This caption and addConnectorTextLabel's both begin with a full-width plus sign inside the
   * literal, so each shows that prefix exactly as typed.
   */
  internal val addDynamicItemLabel: @Composable RowScope.() -> Unit = {
      androidx.compose.material3.Text(text = "＋ 動く項目")
  }
  internal val addConnectorTextLabel: @Composable RowScope.() -> Unit = {
      androidx.compose.material3.Text(text = "＋ つなぎの文字")
  }
}
