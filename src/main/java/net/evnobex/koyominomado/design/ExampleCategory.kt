/*
 * Defines five example categories, each with its Japanese display label.
 */
package net.evnobex.koyominomado.design

enum class ExampleCategory(val label: String) {SEASON("季節と暦"), ART("絵と色"), THREE_COLORS("三色を楽しむ"), WORDS("読みもの"), STARTER("自分で仕上げる")}
