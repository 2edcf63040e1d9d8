/*
 * Private data class bundling a CheckedDay list with kous and terms counts.
 */
package net.evnobex.koyominomado.ui

private data class YearCheckCounts(
    val days: List<CheckedDay>,
    val kous: Int,
    val terms: Int,
)
