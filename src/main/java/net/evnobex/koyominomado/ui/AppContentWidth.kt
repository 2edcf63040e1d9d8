/*
 * Fixed dp width limits for each screen role, so text lines never stretch across the whole window.
 */
package net.evnobex.koyominomado.ui

import androidx.compose.ui.unit.dp

/**
 * 画面の役割ごとの本文の最大幅。画面の全幅を使って文が横へ伸び続けるのを防ぐ。
 */
object AppContentWidth {
    val today = 792.dp
    val reading = 680.dp
    val editor = 880.dp
    val studio = 960.dp
    val preview = 340.dp
    val settings = 420.dp
    val card = 280.dp
}
