/*
 * Reads an image from a content Uri, downsampled so its longer side is at most 1400 px, and turns
 * or mirrors it to match its EXIF orientation. The stream is opened three times: for bounds, for
 * decoding and for EXIF. Any Exception yields null, but Errors such as OutOfMemoryError are not
 * caught.
 */
package net.evnobex.koyominomado.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import kotlin.math.max

internal fun readPreviewPhoto(context: Context, uri: Uri): Bitmap? { return try {
    val resolver = context.contentResolver
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
    // A null stream or a failed bounds decode leaves the sizes non-positive, so the function
    // returns null.
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
    var sample = 1
    // Doubles the sample size with integer division until it fits. A 4000×3000 photo tries 2000,
    // then 1000, so it is sampled by 4 to about 1000×750.
    while (max(bounds.outWidth, bounds.outHeight) / sample > 1400) sample *= 2
    val photo = resolver.openInputStream(uri)?.use { stream ->
        BitmapFactory.decodeStream(
            stream, null, BitmapFactory.Options().apply { inSampleSize = sample }
        )
    } ?: return null
    // A missing or unreadable EXIF block leaves the photo unrotated
    val orientation = try {
        resolver.openInputStream(uri)?.use {
            ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        } ?: ExifInterface.ORIENTATION_NORMAL
    } catch (e: Exception) {
        ExifInterface.ORIENTATION_NORMAL
    }
    val matrix = Matrix()
    // Orientations not listed, such as normal or undefined, leave the identity matrix and the
    // photo is returned as decoded.
    when (orientation) {
        ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
        ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
        ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(270f)
        ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
        ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1f, -1f)
        // Transpose is a 90° rotation followed by a horizontal mirror, and transverse uses 270°
        // instead.
        ExifInterface.ORIENTATION_TRANSPOSE -> { matrix.setRotate(90f); matrix.postScale(-1f, 1f) }
        ExifInterface.ORIENTATION_TRANSVERSE -> { matrix.setRotate(270f); matrix.postScale(-1f, 1f) }
    }
    // When a transformed copy is made, the decoded original is recycled, so only one full-size
    // bitmap survives.
    if (matrix.isIdentity) photo else Bitmap.createBitmap(photo, 0, 0, photo.width, photo.height, matrix, true)
        .also { if (it !== photo) photo.recycle() }
} catch (e: Exception) {
    null
}
}
