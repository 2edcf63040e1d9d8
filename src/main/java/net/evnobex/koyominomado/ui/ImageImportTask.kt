/*
 * Imports the URI's image through ImageAssetRepository and returns any thrown exception as a
 * failed Result instead of propagating it.
 */
package net.evnobex.koyominomado.ui

import android.content.Context
import android.net.Uri

import net.evnobex.koyominomado.design.ImageAssetRepository

internal class ImageImportTask(
    val context: Context,
    val uri: Uri
) {
    fun run(): Result<String> = runCatching {
        ImageAssetRepository(context).import(uri)
    }
}
