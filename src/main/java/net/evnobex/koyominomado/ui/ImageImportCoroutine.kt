/*
 * Imports an image as a suspend step: it shows a progress message, runs the import on the IO
 * dispatcher, then writes the outcome into the shared message state.
 */
package net.evnobex.koyominomado.ui

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import net.evnobex.koyominomado.design.DesignSource

private class ImageImportCoroutine(
    private val importMessage: MutableState<String?>,
    val context: Context,
    val uri: Uri,
    private val applySource: State<((DesignSource) -> Unit)>,
    private val latestSource: State<DesignSource>
) {
    suspend fun run() {
        importMessage.value = "画像を取り込んでいます…"
        val result = withContext(Dispatchers.IO) {
            ImageImportTask(context, uri).run()
        }
        result.onSuccess { path ->
            applySource.value(latestSource.value.copy(choice = path))
            importMessage.value = "画像を取り込みました"
        }
        result.onFailure {
            // Uses a fixed text when the exception carries no message.
            importMessage.value = it.message ?: "画像を読み込めませんでした"
        }
    }

}
