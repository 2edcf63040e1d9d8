/*
 * Works out layout flags from window width, height and font scale through forWindow.
 * LocalAppWindowLayout then passes them down the UI tree, and its default has every flag off and a
 * width of zero.
 */
package net.evnobex.koyominomado.ui

import androidx.compose.runtime.staticCompositionLocalOf

/**
 * ウィンドウの大きさと文字倍率から導く配置の設定。
 *
 * - [sideNavigation]: 幅600以上でサイドのナビゲーション。
 * - [wideNavigation]: 幅1000以上かつ文字倍率1.3以下。
 * - [twoColumns]: 幅1000以上・高さ480以上・文字倍率1.3以下。
 * - [shortWindow]: 高さ480未満。
 */
data class AppWindowLayout(
    val sideNavigation: Boolean = false,
    val wideNavigation: Boolean = false,
    val twoColumns: Boolean = false,
    val shortWindow: Boolean = false,
    /**
     * サイドナビゲーションの幅。サイドナビゲーションを使わないときは0。
     */
    val navigationWidth: Float = 0f,
) {
    companion object {
        fun forWindow(width: Float, height: Float, fontScale: Float): AppWindowLayout {
            val roomForTwoColumns = width >= 1000 && height >= 480
            return AppWindowLayout(
                sideNavigation = width >= 600,
                wideNavigation = width >= 1000 && fontScale <= 1.3f,
                twoColumns = roomForTwoColumns && fontScale <= 1.3f,
                shortWindow = height < 480,
                navigationWidth = when {
                    // Worked cases: width 800 with scale 1.5 gives 88 × 1.5 = 132; scale 2.0 is
                    // capped at 1.8, giving 158.4; width 1200 with scale 1.0 gives a fixed 168.
                    width < 600 -> 0f
                    width >= 1000 && fontScale <= 1.3f -> 168f
                    // 文字倍率に合わせて広げる（1.0〜1.8倍）
                    else -> 88f * fontScale.coerceIn(1f, 1.8f)
                },
            )
        }
    }
}

val LocalAppWindowLayout = staticCompositionLocalOf { AppWindowLayout() }
