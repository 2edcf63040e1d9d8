/*
 * Roles a text string can play, each with a Japanese display label.
 */
package net.evnobex.koyominomado.design

/** 文字列の役目。 */
enum class TextRole(val label: String) {
    HEADING("見出し"),
    BODY("本文"),
    CAPTION("補足"),
}
