/*
 * Three labelled height modes: weighted share, fit to text, or fixed height.
 */
package net.evnobex.koyominomado.design

enum class HeightMode(val label: String) {WEIGHT("比率で指定"), CONTENT("文字に合わせる"), FIXED("高さを指定")}
