/*
 * Builds the editor's title, save status and action label from the edited design and its saved
 * version. The action stays enabled only while placing or while unsaved changes exist.
 */
package net.evnobex.koyominomado.design

data class EditorPresentation(val title: String, val status: String, val action: String, val canApply: Boolean) {
    companion object {
        // Two designs count as the same when they differ only in id.
        fun changed(design: WindowDesign, published: WindowDesign) = design.copy(id = "") != published.copy(id = "")

        fun create(design: WindowDesign, published: WindowDesign?, placing: Boolean, action: String, windowName: String = "", saved: WindowDesign? = published): EditorPresentation {
            // With no saved version, dirty is true. So a new design shows 未保存 and can be applied.
            val dirty = saved == null || changed(design, saved)
            val status = when {
                saved == null -> "未保存"
                dirty -> "未保存の変更があります"
                else -> "保存済み"
            }
            return EditorPresentation(
                title = windowName.ifBlank { design.title },
                status = status,
                action = if (placing || dirty) action else "保存済み",
                canApply = placing || dirty
            )
        }
    }
}
