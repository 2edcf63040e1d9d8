/*
 * Holds each fixed label of the design content editor as a top-level composable lambda, so every
 * use shares one lambda instance instead of building a new one on each recomposition. Values typed
 * RowScope.() -> Unit fit the content slot of Material 3 buttons, while plain () -> Unit values
 * fit slots such as a text field label. Each lambda only emits a single Text with a constant
 * string.
 */
package net.evnobex.koyominomado.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Fixed button and field labels used by the design content editor.

internal val selectThisContentSeparatelyLabel: @Composable RowScope.() -> Unit = { Text("この内容だけ別に選ぶ") }

internal val moveUpLabel: @Composable RowScope.() -> Unit = { Text("上へ") }

internal val editItemsSeparatelyLabel: @Composable RowScope.() -> Unit = { Text("項目を分けて一つずつ編集する") }

internal val previousLabel: @Composable RowScope.() -> Unit = { Text("前へ") }

internal val addContentNameAndDescriptionLabel: @Composable RowScope.() -> Unit = { Text("この内容の名前・説明を添える") }

/**
 * Has no RowScope receiver, so it can go into a field label slot rather than a button's row
 * content.
 */
internal val editingNameLabel: @Composable (() -> Unit) = { Text("編集用の名前") }

internal val changeContentTypeLabel: @Composable RowScope.() -> Unit = { Text("内容の種類を変更する") }

internal val chooseFlowerLabel: @Composable RowScope.() -> Unit = { Text("花を選ぶ") }

internal val resetToSeasonalFlowerLabel: @Composable RowScope.() -> Unit = { Text("季節の花に戻す") }

internal val decorateAsSpecifiedLabel: @Composable RowScope.() -> Unit = { Text("指定して飾る") }

internal val matchCurrentTimeLabel: @Composable RowScope.() -> Unit = { Text("現在に合わせる") }

internal val readDescriptionLabel: @Composable RowScope.() -> Unit = { Text("説明を読む") }

internal val displayTextLabel: @Composable (() -> Unit) = { Text("表示する文字") }

internal val chooseImageLabel: @Composable RowScope.() -> Unit = { Text("画像を選ぶ") }

internal val autoLabel: @Composable RowScope.() -> Unit = { Text("自動") }

internal val chooseArticleLabel: @Composable RowScope.() -> Unit = { Text("記事を選ぶ") }

/**
 * Same text as timeCancelLabel but kept as a separate value; changing one leaves the other as it
 * is.
 */
internal val dateCancelLabel: @Composable RowScope.() -> Unit = { Text("キャンセル") }

internal val useThisDateLabel: @Composable RowScope.() -> Unit = { Text("この日を使う") }

internal val timeJapanLabel: @Composable (() -> Unit) = { Text("時刻（日本時間）") }

internal val useThisTimeLabel: @Composable RowScope.() -> Unit = { Text("この時刻を使う") }

internal val timeCancelLabel: @Composable RowScope.() -> Unit = { Text("キャンセル") }

internal val dateTimeJapanExampleLabel: @Composable (() -> Unit) = { Text("日本時間：2026-09-23T12:00") }

internal val useThisDateTimeLabel: @Composable RowScope.() -> Unit = { Text("この日時を使う") }

/**
 * Text only; the six-digit limit the label states is not enforced here.
 */
internal val hexLabel: @Composable (() -> Unit) = { Text("HEX（6桁）") }

internal val colorNameLabel: @Composable (() -> Unit) = { Text("色の名前（任意）") }

internal val useThisColorLabel: @Composable RowScope.() -> Unit = { Text("この色を使う") }
