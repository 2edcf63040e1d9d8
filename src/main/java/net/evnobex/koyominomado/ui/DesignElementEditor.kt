/*
 * Shows a dialog for editing one element of a window design node, with a live preview above the
 * editing controls. Every edit is turned into a new WindowDesign and handed to change. The chooser
 * flag is shared with the content so the content can open a content chooser, whose pick replaces
 * the element.
 */
package net.evnobex.koyominomado.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.Instant
import net.evnobex.koyominomado.design.Arrangement
import net.evnobex.koyominomado.design.CommonDesign
import net.evnobex.koyominomado.design.DesignElement
import net.evnobex.koyominomado.design.DesignMutations
import net.evnobex.koyominomado.design.DesignSource
import net.evnobex.koyominomado.design.ElementKind
import net.evnobex.koyominomado.design.FrameProfile
import net.evnobex.koyominomado.design.HostSize
import net.evnobex.koyominomado.design.LayoutNode
import net.evnobex.koyominomado.design.SourceKind
import net.evnobex.koyominomado.design.TextFlow
import net.evnobex.koyominomado.design.WindowDesign

@Composable
fun DesignElementEditor(
    design: WindowDesign,
    node: LayoutNode,
    element: DesignElement,
    now: Instant,
    panel: Int,
    previewFrame: FrameProfile,
    change: (WindowDesign) -> Unit,
    hostSize: HostSize? = null,
    close: () -> Unit,
) {
    // Everything below works on this resolved element: its id picks which entry in the node is
    // replaced, and its kind picks the chooser category.
    val resolved   = CommonDesign.style(design, element, node)
    val source = design.source(resolved.sourceId)
    // With no source found, the kind is null and not in the list, so the result is false.
    val isPatternSource = source?.kind in listOf(SourceKind.MOTIF, SourceKind.PALETTE)
    val chooserState = remember { mutableStateOf(false) }
    var chooser by chooserState

    // Replaces the resolved element in its node; a changed text style detaches it from the shared style.
    fun update(next: DesignElement, base: WindowDesign = design) {
        // Detaching happens only when the style role is unchanged, the element has a role or
        // inherits the row style, and any of font size, serif, bold, line spacing or foreground
        // differs. Changing the role itself keeps the link.
        val inherits = next.styleRole == resolved.styleRole &&
            (next.styleRole != null || next.inheritRowStyle) &&
            (next.fontSize != resolved.fontSize || next.serif != resolved.serif || next.bold != resolved.bold ||
             next.lineSpacing != resolved.lineSpacing || next.foreground != resolved.foreground)
        val inherited = if (inherits) next.copy(styleRole = null, inheritRowStyle = false) else next
        // Text elements always follow the node's text flow: a ROW node makes them INLINE, any
        // other flow makes them COLUMN, and autoPosition is forced on.
        var sized = if (inherited.kind == ElementKind.TEXT)
            inherited.copy(arrangement = if (node.textFlow == TextFlow.ROW) Arrangement.INLINE else Arrangement.COLUMN, autoPosition = true)
        else inherited
        // Only the element whose id matches the resolved one is swapped, then the host node is
        // reflowed. Base lets a caller pass a design that already holds a new source.
        change(base.copy(root = base.root.edit(node.id) { host -> DesignMutations.reflow(host.copy(elements = host.elements.map { if (it.id == resolved.id) sized else it })) }))
    }

    fun updateSource(next: DesignSource) =
        change(design.editSource(next.id) { next })

    DesignerDialog(resolved.name, close, {
        // The preview swaps in previewFrame and highlights this node and element.
        WindowDesignPreview(
            design.copy(frame = previewFrame), now, panel, node.id, resolved.id,
            Modifier.fillMaxWidth().height(135.dp).padding(top = 8.dp),
            sizeSpec = hostSize,
            editing = true,
        )
    }) {
        DesignElementEditorContent(resolved, isPatternSource, node, change, design, source, now, panel, hostSize, close, chooserState)
    }
    if (chooser) {
        // Line, rectangle and circle share one category, text has its own, and every other kind
        // falls into the third.
        val category = if (resolved.kind == ElementKind.TEXT) "文字"
                       else if (resolved.kind in listOf(ElementKind.LINE, ElementKind.RECT, ElementKind.CIRCLE)) "飾り"
                       else "絵"
        ContentChooser(category, { chooser = false }) { kind, sourceKind ->
            val source = CommonDesign.defaultSource(design, kind, sourceKind)
            // The new element is bound to the design's default source for the chosen kind.
            // A source the design does not hold yet is added with the element.
            update(CommonDesign.create(kind, source.id), if (design.source(source.id) == null) design.copy(sources = design.sources + source) else design)
        }
    }
}
