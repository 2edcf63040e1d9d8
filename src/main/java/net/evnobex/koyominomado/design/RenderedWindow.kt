/*
 * Bundles a rendered bitmap with its regions, warnings, description and reading elements;
 * allBounds equals regions unless given.
 */
package net.evnobex.koyominomado.design

import android.graphics.Bitmap

data class RenderedWindow(
    val bitmap: Bitmap,
    val regions: List<RegionBounds>,
    val warnings: List<RenderWarning>,
    val description: String,
    val allBounds: List<RegionBounds> = regions,
    val readingElements: List<ReadingElement> = emptyList(),
) {
    /**
     * Gives one name per warning, in warning order, with duplicates kept.
     */
    val omissions: List<String> get() = warnings.map { it.name }
}
