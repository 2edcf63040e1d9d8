/*
 * Stores picked images as PNG files in an app directory and reads them back by id. import writes
 * to a temporary file and then renames it into place. read decodes by id through one memory cache
 * shared by every instance.
 */
package net.evnobex.koyominomado.design

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.LruCache
import java.io.File
import java.io.FileOutputStream
import net.evnobex.koyominomado.ui.readPreviewPhoto

class ImageAssetRepository(private val context: Context) {
    private val directory: File get() = File(context.filesDir, "window_images").apply { mkdirs() }

    fun import(uri: Uri): String {
        val bitmap = readPreviewPhoto(context, uri) ?: throw IllegalArgumentException("画像を読み込めませんでした。別の画像を選んでください。")
        val id = designId()
        val temporary = File(directory, "$id.tmp")
        val destination = File(directory, "$id.png")
        try {
            // If compress or the rename fails, check throws IllegalStateException, and the catch
            // below deletes the temporary file before rethrowing.
            FileOutputStream(temporary).use { output -> check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) }
            // Renaming last means a file under the final name has been fully written.
            check(temporary.renameTo(destination))
        } catch (failure: Throwable) {
            bitmap.recycle()
            temporary.delete()
            throw failure
        }
        bitmap.recycle()
        temporary.delete()
        return id
    }

    fun read(id: String): Bitmap? {
        // Only ids shaped like those from designId() name a stored file.
        if (!id.matches(Regex("[a-f0-9-]{36}"))) return null
        cache[id]?.let { return it }
        val bitmap = BitmapFactory.decodeFile(File(directory, "$id.png").path) ?: return null
        cache.put(id, bitmap)
        return bitmap
    }

    companion object {
        /**
         * The limit is 8 MiB counted in bitmap bytes, so large images push out older ones.
         */
        private val cache = object : LruCache<String, Bitmap>(8 * 1024 * 1024) {
            override fun sizeOf(key: String, value: Bitmap): Int = value.allocationByteCount
        }
    }
}
