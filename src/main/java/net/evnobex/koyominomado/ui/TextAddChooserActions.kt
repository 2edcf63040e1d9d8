package net.evnobex.koyominomado.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.sp
import net.evnobex.koyominomado.design.CommonDesign
import net.evnobex.koyominomado.design.DesignElement
import net.evnobex.koyominomado.design.DesignMutations
import net.evnobex.koyominomado.design.DesignSource
import net.evnobex.koyominomado.design.ElementKind
import net.evnobex.koyominomado.design.Field
import net.evnobex.koyominomado.design.SourceKind
import net.evnobex.koyominomado.design.TextRole
import net.evnobex.koyominomado.design.TextToken
import net.evnobex.koyominomado.design.WindowDesign

/**
 * i is wrapped in a one-item list, so a step of 2 adds only the third colour's name and not the
 * first two.
 */
internal fun addSingleColorAndClose(design: WindowDesign, path: String, i: Int, set: (WindowDesign, String?) -> Unit, close: () -> Unit) {
    // Each helper hands the chosen colour indices to CommonDesign.addColorNames, then passes the
    // returned design and new element id to set before close runs, so the caller sees the updated
    // design before the chooser is dismissed.
    val (d, id) = CommonDesign.addColorNames(design, path, listOf(i))
    set(d, id)
    close()
}

/**
 * Both indices go to addColorNames in one call, which returns a single element id to select.
 */
internal fun addFirstTwoColorNames(design: WindowDesign, path: String, set: (WindowDesign, String?) -> Unit, close: () -> Unit) {
    val (d, id) = CommonDesign.addColorNames(design, path, listOf(0, 1))
    set(d, id)
    close()
}

/**
 * Same as addFirstTwoColorNames but with indices 0, 1 and 2.
 */
internal fun addFirstThreeColorNames(design: WindowDesign, path: String, set: (WindowDesign, String?) -> Unit, close: () -> Unit) {
    val (d, id) = CommonDesign.addColorNames(design, path, listOf(0, 1, 2))
    set(d, id)
    close()
}

internal fun addColorAndMotifText(design: WindowDesign, path: String, set: (WindowDesign, String?) -> Unit, close: () -> Unit) {
    // Everything after this builds on withPalette rather than design, so whatever palette added to
    // the design is kept. color is the source the colour token reads.
    val (withPalette, color) = CommonDesign.palette(design)
    // Reuse the motif source if one already exists; otherwise add one and register its role.
    var d = withPalette
    // d stays withPalette when a motif source already exists; only a new source is appended and mapped to
    // the "motif" role, so repeated calls never add a second motif source.
    val motif: DesignSource = withPalette.role("motif") ?: DesignSource(kind = SourceKind.MOTIF, followTheme = true).also { m ->
        d = withPalette.copy(sources = withPalette.sources + m, sourceRoles = withPalette.sourceRoles + ("motif" to m.id))
    }
    // Tokens read as "<colour>と、<motif>。"; the colour token is pinned to the first primary slot,
    // so d.primarySlots must hold at least one entry or this throws.
    val el = DesignElement(
        kind = ElementKind.TEXT,
        sourceId = color.id,
        name = "色とモチーフの文章",
        tokens = listOf(
            TextToken(sourceId = color.id, slotId = d.primarySlots[0]),
            TextToken(literal = "と、"),
            TextToken(sourceId = motif.id),
            TextToken(literal = "。"),
        ),
        styleRole = TextRole.HEADING,
    )
    // Editing goes through d, not withPalette, so a newly registered motif source is kept in the saved
    // design; reflow runs after the element is appended to lay out the grown list.
    val withText = d.copy(root = d.root.edit(path) { n ->
        DesignMutations.reflow(n.copy(elements = n.elements + el))
    })
    set(withText, el.id)
    close()
}

/** Adds the background colour's name as a text element. */
internal fun backgroundColorChooser(design: WindowDesign, path: String, set: (WindowDesign, String?) -> Unit, close: () -> Unit) {
    // The element reads the title field of the BACKGROUND source and is named "背景の色名".
    textAddChooserField(design, path, set, close, SourceKind.BACKGROUND, Field.TITLE, "背景の色名")
}

/** Swatch button label: colour number and its name. */
@Composable
internal fun RowScope.swatchColumnContent(i: Int, keep: List<String?>) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // The number shown is 1-based, so step 0 reads "色1".
        Text("色${i + 1}")
        // getOrNull keeps a short keep list or a null name from failing; the swatch then shows an
        // empty second line.
        Text(keep.getOrNull(i) ?: "", fontSize = 12.sp)
    }
}

@Composable
internal fun ColumnScope.designerSectionContent(design: WindowDesign, path: String, set: (WindowDesign, String?) -> Unit, close: () -> Unit) {
    // Single-field items (reading/period/description/body per source).
    for (kind in listOf(SourceKind.TERM, SourceKind.KOU)) {
        for (field in listOf(Field.READING, Field.PERIOD, Field.DESCRIPTION, Field.BODY)) {
            // Both TERM and KOU get all four fields, giving eight buttons; other kinds only offer
            // a title.
            TextButton(onClick = { kindFieldChooser(kind, field, design, path, { d, s -> set(d, s) }, close) }) {
                // For a given kind and field, the button text is "<kind label> · <field label>".
                kindFieldLabel(kind, field)
            }
        }
    }
    // Title field for the remaining kinds.
    for (kind in listOf(SourceKind.SEASON, SourceKind.COLOR_STORY, SourceKind.MOON, SourceKind.SUN, SourceKind.CUSTOM)) {
        // Each button adds the title field of its kind, named by the kind's label alone.
        OutlinedButton(onClick = { kindTitleChooser(kind, design, path, { d, s -> set(d, s) }, close) }) {
            kindLabelContent(kind)
        }
    }
    // Season tagline.
    TextButton(onClick = { seasonTaglineChooser(design, path, { d, s -> set(d, s) }, close) }) { Text("季節のひとこと") }
}

private fun kindFieldChooser(kind: SourceKind, field: Field, design: WindowDesign, path: String, set: (WindowDesign, String?) -> Unit, close: () -> Unit) {
    // The element's name joins the labels with "・". The button text is built separately in
    // kindFieldLabel with a spaced "·".
    textAddChooserField(design, path, set, close, kind, field, "${kind.label}・${field.label}")
}

@Composable
private fun RowScope.kindFieldLabel(kind: SourceKind, field: Field) {
    Text("${kind.label} · ${field.label}")
}

private fun kindTitleChooser(kind: SourceKind, design: WindowDesign, path: String, set: (WindowDesign, String?) -> Unit, close: () -> Unit) {
    // The element is named by kind.label alone, with no field suffix.
    textAddChooserField(design, path, set, close, kind, Field.TITLE, kind.label)
}

@Composable
private fun RowScope.kindLabelContent(kind: SourceKind) {
    Text(kind.label)
}

private fun seasonTaglineChooser(design: WindowDesign, path: String, set: (WindowDesign, String?) -> Unit, close: () -> Unit) {
    // The tagline is read from the TERM source, though the button sits apart from the per-kind
    // items.
    textAddChooserField(design, path, set, close, SourceKind.TERM, Field.TAGLINE, "季節のひとこと")
}
