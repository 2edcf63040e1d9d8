package net.evnobex.koyominomado.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

// Shared button and label contents used by the redesign controls.
internal object ComposableSingletonsRedesignControls {
  /**
   * Each value is built once when the object is first used and the same instance is returned on
   * every read, so these lambdas hold no state; editing a string here changes that label wherever
   * the value is passed.
   */
  internal val `lambda$1595438590`: @Composable RowScope.() -> Unit = {
      androidx.compose.material3.Text(text = "絵と色を別の組み合わせに")
  }
  internal val `lambda$_1222669239`: @Composable RowScope.() -> Unit = {
      androidx.compose.material3.Text(text = "個別指定をすべて外して合わせる")
  }
  internal val `lambda$196933186`: @Composable RowScope.() -> Unit = {
      androidx.compose.material3.Text(text = "共通の三色を追加する")
  }
  /**
   * This label has the same text as `lambda$962883994`, but the two are separate values, so
   * editing one leaves the other unchanged.
   */
  internal val `lambda$_1799150383`: @Composable RowScope.() -> Unit = {
      androidx.compose.material3.Text(text = "変更")
  }
  internal val `lambda$_1222942740`: @Composable RowScope.() -> Unit = {
      androidx.compose.material3.Text(text = "戻す")
  }
  internal val `lambda$962883994`: @Composable RowScope.() -> Unit = {
      androidx.compose.material3.Text(text = "変更")
  }
  internal val `lambda$2040656629`: @Composable RowScope.() -> Unit = {
      androidx.compose.material3.Text(text = "共通設定へ")
  }
  internal val `lambda$895785371`: @Composable RowScope.() -> Unit = {
      androidx.compose.material3.Text(text = "窓・領域の背景色名")
  }
  internal val `lambda$_1049804334`: @Composable RowScope.() -> Unit = {
      androidx.compose.material3.Text(text = "色1・色2の名前を一緒に追加")
  }
  internal val `lambda$1549139603`: @Composable RowScope.() -> Unit = {
      androidx.compose.material3.Text(text = "3色の名前を一緒に追加")
  }
  internal val `lambda$_146883756`: @Composable RowScope.() -> Unit = {
      androidx.compose.material3.Text(text = "色とモチーフを文章につなぐ")
  }
  internal val `lambda$_1890528728`: @Composable RowScope.() -> Unit = {
      androidx.compose.material3.Text(text = "季節のひとこと")
  }
  /**
   * Unlike the others, this has no RowScope receiver, so it cannot be passed where RowScope
   * content is required.
   */
  internal val `lambda$_1997280816`: @Composable () -> Unit = {
      androidx.compose.material3.Text(text = "つなぎの文字")
  }
  internal val `lambda$308289980`: @Composable RowScope.() -> Unit = {
      androidx.compose.material3.Text(text = "左へ")
  }
  internal val `lambda$80570355`: @Composable RowScope.() -> Unit = {
      androidx.compose.material3.Text(text = "削除")
  }
  internal val `lambda$_382720470`: @Composable RowScope.() -> Unit = {
      androidx.compose.material3.Text(text = "＋ 動く項目")
  }
  internal val `lambda$785941951`: @Composable RowScope.() -> Unit = {
      androidx.compose.material3.Text(text = "＋ つなぎの文字")
  }
}
