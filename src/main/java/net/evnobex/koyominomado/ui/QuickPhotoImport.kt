/*
 * Imports a picked photo URI through ImageAssetRepository on the IO dispatcher. On success it
 * commits a design whose source under the current photoSource key has its choice set to the
 * returned file name. On failure it stores the exception's message, or a fallback text, in error.
 */
package net.evnobex.koyominomado.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.evnobex.koyominomado.design.ImageAssetRepository
import net.evnobex.koyominomado.design.WindowDesign

internal suspend fun quickPhotoImport(
    importing: MutableState<Boolean>,
    context: Context,
    uri: Uri,
    commitLatest: State<(WindowDesign) -> Unit>,
    latest: State<WindowDesign>,
    photoSource: MutableState<String>,
    error: MutableState<String?>,
) {
    // Set before the suspension so observers see the import in progress while the IO work runs.
    importing.value = true
    // 読み込みはIOスレッドで行い、失敗は結果として受け取る
    val result = withContext(Dispatchers.IO) { runCatching { ImageAssetRepository(context).import(uri) } }
    result
        .onSuccess { fileName ->
            commitLatest.value(
                latest.value.editSource(photoSource.value) { it.copy(choice = fileName) },
            )
        }.onFailure { error.value = it.message ?: "写真を読み込めませんでした" }
    // Cleared after both success and failure, because runCatching turns a thrown import error into
    // a result.
    importing.value = false
}
