/*
 * Loads the preview bitmap from the URI string in the shared state, reading that string at call
 * time.
 */
package net.evnobex.koyominomado.ui

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableState

private class PhotoBitmapLoader(
    private val context: Context,
    private val photoUri: MutableState<String>,
) {
    suspend operator fun invoke(): Bitmap? =
        readPreviewPhoto(context, Uri.parse(photoUri.value))
}
