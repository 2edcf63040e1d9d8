/*
 * Two labelled fit modes, CONTAIN and COVER, for sizing content within its area.
 */
package net.evnobex.koyominomado.design

enum class Fit(val label: String) {CONTAIN("全体を収める"), COVER("切り取って満たす")}
