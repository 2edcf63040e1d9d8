/*
 * Keeps the undo and redo history of window design edits, along with the chosen preview size,
 * panel index and a timestamp, as Compose state that the UI can observe. Callers pass the current
 * design to record before replacing it, and pass it to undo or redo, which return the design to
 * show. When frameLocked is true, a step is allowed only if it keeps the same design id and frame
 * layout. saveBytes and restore convert the whole session to and from gzipped JSON within fixed
 * size limits, so it can be kept as saved UI state.
 */
package net.evnobex.koyominomado.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.time.Instant
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

import net.evnobex.koyominomado.design.DesignCodec
import net.evnobex.koyominomado.design.HostSize
import net.evnobex.koyominomado.design.WindowDesign

import org.json.JSONArray
import org.json.JSONObject

/**
 * initialSize is an index into the caller's host size list, where -1 means none is chosen;
 * initialPreviewSize is the size found at that index, if any.
 */
internal class DesignEditSession(
    at: Instant,
    initialSize: Int = -1,
    initialPanel: Int = 0,
    initialPreviewSize: HostSize? = null,
) {
    var at by mutableStateOf(at)
    val undo: SnapshotStateList<WindowDesign> = mutableStateListOf<WindowDesign>()
    val redo: SnapshotStateList<WindowDesign> = mutableStateListOf<WindowDesign>()
    var sizeIndex by mutableIntStateOf(initialSize)
    var actualSize by mutableStateOf(initialPreviewSize)
    var panel by mutableIntStateOf(initialPanel)

    /**
     * When there is a real change, the previous design goes onto the undo stack and the redo stack
     * is emptied; calling it with equal designs changes nothing.
     */
    fun record(current: WindowDesign, next: WindowDesign) {
        if (current == next) return
        undo += current
        // Only the 50 newest undo steps are kept, with the oldest dropped first.
        if (undo.size > 50) undo.removeAt(0)
        redo.clear()
    }

    /**
     * For the same design id, the current revision is kept so that going back in history does not
     * move the revision backwards.
     */
    private fun restoreContent(saved: WindowDesign, current: WindowDesign) =
        if (saved.id == current.id) saved.copy(revision = current.revision) else saved

    /**
     * Without a frame lock, any saved step can be restored; with one, it must have the same id and
     * the same frame layout as the current design.
     */
    private fun canRestore(saved: WindowDesign?, current: WindowDesign, frameLocked: Boolean) =
        saved != null && (!frameLocked || saved.id == current.id && saved.hasSameFrameLayout(current))

    fun canUndo(current: WindowDesign, frameLocked: Boolean = false) =
        canRestore(undo.lastOrNull(), current, frameLocked)

    fun canRedo(current: WindowDesign, frameLocked: Boolean = false) =
        canRestore(redo.lastOrNull(), current, frameLocked)

    /**
     * Pops the newest undo step and pushes the current design onto redo. It returns null and
     * leaves both stacks alone when the step is not allowed.
     */
    fun undo(current: WindowDesign, frameLocked: Boolean = false): WindowDesign? {
        if (!canUndo(current, frameLocked)) return null
        return restoreContent(undo.removeAt(undo.lastIndex), current).also { redo += current }
    }

    fun redo(current: WindowDesign, frameLocked: Boolean = false): WindowDesign? {
        if (!canRedo(current, frameLocked)) return null
        return restoreContent(redo.removeAt(redo.lastIndex), current).also { undo += current }
    }

    fun reset() {
        undo.clear()
        redo.clear()
    }

    /**
     * Adds the actual preview size when the given list lacks it, so the current preview can still
     * be chosen.
     */
    fun availableSizes(sizes: List<HostSize>) = (sizes + listOfNotNull(actualSize)).distinct()

    /**
     * A known preview size takes priority over the stored index: it gives its position in sizes,
     * or -1 if sizes does not contain it.
     */
    fun selectedSizeIndex(sizes: List<HostSize>) =
        actualSize?.let(sizes::indexOf) ?: sizeIndex

    fun selectSize(index: Int, sizes: List<HostSize>) {
        sizeIndex = index
        // An index outside the list clears actualSize, so selectedSizeIndex then falls back to the
        // stored index.
        actualSize = sizes.getOrNull(index)
    }

    fun saveBytes(): ByteArray {
        val undoEncoded = undo.map(DesignCodec::encode).toMutableList()
        val redoEncoded = redo.map(DesignCodec::encode).toMutableList()
        // Drop the oldest history entries until the saved state fits the size limits.
        while (true) {
            val json = JSONObject()
                .put("at", at.epochSecond)
                .put("size", sizeIndex)
                .put("panel", panel)
                .put("width", actualSize?.width)
                .put("height", actualSize?.height)
                .put("undo", JSONArray(undoEncoded))
                .put("redo", JSONArray(redoEncoded))
                .toString()
                .toByteArray()
            val compressed = ByteArrayOutputStream()
            GZIPOutputStream(compressed).use { it.write(json) }
            val bytes = compressed.toByteArray()
            if (json.size <= 2000000 && bytes.size <= 160000) return bytes
            // Trims whichever history list is longer, taking undo when they are equal. For
            // example, with 3 undo and 3 redo entries undo is cut, and with 2 and 3 redo is cut.
            if (undoEncoded.size >= redoEncoded.size && undoEncoded.isNotEmpty()) undoEncoded.removeAt(0)
            else if (redoEncoded.isNotEmpty()) redoEncoded.removeAt(0)
        }
    }

    companion object {
        /**
         * Any malformed input, such as bad gzip, missing keys, entries that fail to decode or
         * limits that are exceeded, makes this return null and not throw.
         */
        fun restore(bytes: ByteArray): DesignEditSession? = runCatching {
            require(bytes.size <= 160000)
            val out = ByteArrayOutputStream()
            GZIPInputStream(ByteArrayInputStream(bytes)).use {
                val buffer = ByteArray(8192)
                while (true) {
                    val count = it.read(buffer)
                    if (count < 0) break
                    // Checks the size while decompressing, in 8 KB chunks, so oversized data is
                    // rejected before all of it is held in memory.
                    require(out.size() + count <= 2000000)
                    out.write(buffer, 0, count)
                }
            }
            val json = JSONObject(out.toByteArray().also { require(it.size <= 2000000) }.toString(Charsets.UTF_8))
            DesignEditSession(
                Instant.ofEpochSecond(json.getLong("at")),
                json.getInt("size"),
                json.getInt("panel"),
            ).apply {
                // The preview size is restored only when both dimensions were saved and form a
                // valid HostSize.
                if (json.has("width") && json.has("height")) {
                    actualSize = HostSize(
                        json.getDouble("width").toFloat(),
                        json.getDouble("height").toFloat(),
                    ).also { require(it.valid()) }
                }
                undo += restoreHistory(json, "undo")
                redo += restoreHistory(json, "redo")
            }
        }.getOrNull()

        private fun restoreHistory(json: JSONObject, key: String): List<WindowDesign> {
            val entries = json.getJSONArray(key)
            // Applies the same 50-entry cap as record, and one entry that cannot be decoded fails
            // the whole restore.
            require(entries.length() <= 50)
            return (0 until entries.length()).map { requireNotNull(DesignCodec.decode(entries.getString(it))) }
        }
    }
}
