/*
 * Choices for when something is shown: always, by day only or by night only.
 */
package net.evnobex.koyominomado.design

enum class Visibility(val label: String) {
    ALWAYS("いつも"),
    DAY("昼だけ"),
    NIGHT("夜だけ"),
}
