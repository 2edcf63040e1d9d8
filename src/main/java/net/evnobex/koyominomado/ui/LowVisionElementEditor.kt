/*
 * Builds the editing panel for one selected design element, with large controls laid out in rows.
 * Each property edit makes a changed copy of the element and sends it through update, which hands
 * the original element, the node, the design and onChange to designElementEditorUpdate. Deleting
 * the element and adding a caption skip that path and call onChange with a whole new WindowDesign.
 * Moving the element is handed to the caller through onMoveSort. The small composables at the end
 * forward to the designer's shared controls, and no state is kept here: every control reads the
 * element passed in on each recomposition.
 */
package net.evnobex.koyominomado.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import net.evnobex.koyominomado.design.Arrangement
import net.evnobex.koyominomado.design.DesignElement
import net.evnobex.koyominomado.design.DesignMutations
import net.evnobex.koyominomado.design.DesignSource
import net.evnobex.koyominomado.design.LayoutNode
import net.evnobex.koyominomado.design.RenderWarning
import net.evnobex.koyominomado.design.Shape
import net.evnobex.koyominomado.design.WindowDesign
import java.util.Collections

/**
 * Renders controls for one node and its element, reporting every edit as a new WindowDesign
 * through onChange. isFirst and isLast only switch off the move buttons. The panel shows the
 * element again only after the caller passes the updated element back in.
 */
@Composable
@Suppress("LongParameterList", "LongMethod")
private fun DesignElementEditor(
    node: LayoutNode,
    element: DesignElement,
    source: DesignSource,
    warnings: List<RenderWarning>,
    sizeLimit: Int,
    onChange: (WindowDesign) -> Unit,
    design: WindowDesign,
    onSelectElement: (String) -> Unit,
    onClose: () -> Unit,
    isFirst: Boolean,
    isLast: Boolean,
    onMoveSort: (Int) -> Unit
) {
    // Passes the unchanged element next to the edited copy, so designElementEditorUpdate can work
    // out what changed inside design before calling onChange.
    fun update(updated: DesignElement) {
        designElementEditorUpdate(element, node, onChange, design, updated)
    }
    LowVisionLargeFontHost {
    Column(modifier = Modifier.fillMaxWidth()) {
        LvlRow(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "${node.name} を編集",
                style = MaterialTheme.typography.titleSmall,
                modifier = Modifier.weight(1f)
            )
            // Closing calls onClose and nothing else; the content description names the node so a
            // screen reader says which editor it ends.
            androidx.compose.material3.TextButton(
                onClick = onClose,
                modifier = Modifier.semantics {
                    contentDescription = "${node.name} の編集を終了"
                }
            ) { Text("選択を解除") }
        }
        // 要素の種別と、並び順の前後移動
        LvlRow(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = if (node.isSlot) "区画" else "要素",
                style = MaterialTheme.typography.labelMedium,
                color = Muted,
                modifier = Modifier.weight(1f)
            )
            // Calls onMoveSort with -1 for one place earlier or +1 for one place later. Disabling
            // at isFirst or isLast keeps the caller from being asked to move past either end.
            androidx.compose.material3.TextButton(
                onClick = { onMoveSort(-1) },
                enabled = !isFirst,
                modifier = Modifier.semantics {
                    contentDescription = "${node.name} を前へ"
                }
            ) { Text("▲ 前へ") }
            Text("対応順", style = MaterialTheme.typography.labelSmall, color = Muted)
            androidx.compose.material3.TextButton(
                onClick = { onMoveSort(1) },
                enabled = !isLast,
                modifier = Modifier.semantics {
                    contentDescription = "${node.name} を後ろへ"
                }
            ) { Text("▼ 後ろ") }
        }
        // 常駐の要素は削除できない
        if (!element.isPermanent) {
            // Deletion calls onChange with the design from deleteElement directly rather than
            // going through update, because the element itself leaves the design.
            androidx.compose.material3.OutlinedButton(
                onClick = { onChange(deleteElement(design, node.id)) },
                modifier = Modifier.semantics {
                    contentDescription = "${node.name} を削除"
                }
            ) { Text("この要素を削除") }
        }
        LowVisionHorizontalDivider()
        val isSlot = node.isSlot
        LowVisionSubsection("公開時の不透明度")
        // Each step converts to Float, adds or subtracts 1, and rounds back, so 80 becomes 79 or
        // 81. Nothing here limits the range, so stepping down from 0 passes -1 to update.
        LowVisionValueStepperRow(
            value = element.opacity.toFloat(),
            onValueChange = {
                update(element.copy(opacity = it.roundToInt()))
            },
            suffix = "%",
            valueLabel = "${element.opacity}%"
        )
        // 枠線はオンにすると太さ 3 から始まる
        LowVisionToggle(
            checked = element.border > 0,
            onCheckedChange = {
                update(element.copy(border = if (it) 3 else 0))
            },
            label = "枠線を引く"
        )
        // The border stepper shows only while the border is above 0. Stepping it to 0 hides the
        // stepper and leaves the toggle unchecked.
        if (element.border > 0) {
            LowVisionValueStepperRow(
                value = element.border.toFloat(),
                onValueChange = {
                    update(element.copy(border = it.roundToInt()))
                },
                suffix = "",
                valueLabel = "${element.border}"
            )
        }
        LowVisionToggle(
            checked = element.shadow,
            onCheckedChange = {
                update(element.copy(shadow = it))
            },
            label = "影を付ける"
        )
        // Each keystroke writes the whole field text into element.name through update.
        PanelTextField(
            value = element.name,
            onValueChange = { updated ->
                update(element.copy(name = updated))
            },
            label = "この区画に表示する文字",
            modifier = Modifier.fillMaxWidth()
        )
        // The colour-count options run from 1 to the number of source slots. Picking 2 from slots
        // [a, b, c] stores [a, b]. With no source slots the option list is empty.
        if (isSlot) {
            LowVisionSubsection("区画の色の数")
            // 色の数を選ぶと、パレットの先頭からその数だけを使う
            LowVisionChipMenu(
                options = (1..source.slots.size).toList(),
                current = element.slotIds.size,
                label = { "${it}色" },
                onSelect = { count ->
                    update(element.copy(slotIds = source.slots.take(count).map { it.id }))
                }
            )
        }
        LowVisionSubsection("形")
        // Lists every Shape constant in declaration order and labels each chip with the constant's
        // own label.
        LowVisionChipMenu(
            options = Shape::class.java.enumConstants!!.toList(),
            current = element.shape,
            label = { it.label },
            onSelect = {
                update(element.copy(shape = it))
            }
        )
        if (isSlot) {
            LowVisionSubsection("配置")
            // Every arrangement uses its own label except WRAP, which is labelled 格子.
            LowVisionChipMenu(
                options = Arrangement::class.java.enumConstants!!.toList(),
                current = element.arrangement,
                label = { if (it == Arrangement.WRAP) "格子" else it.label },
                onSelect = {
                    update(element.copy(arrangement = it))
                }
            )
            LowVisionToggle(
                checked = element.drawSeparator,
                onCheckedChange = {
                    update(element.copy(drawSeparator = it))
                },
                label = "仕切り線を引く"
            )
            // 区画が使う色（空なら有効な全色）に各色を含める／外す。全て外すと "none" になる。
            LowVisionSubsection("区画で使う色")
            // The edit starts from the active slot ids when slotIds is empty, otherwise from
            // slotIds. Turning c on over active [a, b] gives [a, b, c]. Turning c on over ["none"]
            // drops "none" and gives [c]. Turning a off over [a] leaves an empty list, which is
            // stored as ["none"].
            source.slots.forEachIndexed { index, slot ->
                LowVisionToggle(
                    checked = if (element.slotIds.isEmpty()) slot in source.activeSlots else slot.id in element.slotIds,
                    onCheckedChange = { on ->
                        val base = if (element.slotIds.isEmpty()) source.activeSlots.map { it.id } else element.slotIds
                        val next = if (on) (base + slot.id).filter { it != "none" }.distinct() else base - slot.id
                        update(element.copy(slotIds = next.ifEmpty { listOf("none") }))
                    },
                    label = "色${index + 1}"
                )
            }
            DesignerSection("色の表示順") {
                // The number shown is the id's position in source.slots plus one. An id not found
                // there, such as "none", gets -1 and reads as 色0.
                element.slotIds.forEachIndexed { index, slotId ->
                    Row {
                        Text(
                            "色" + (source.slots.indexOfFirst { it.id == slotId } + 1),
                            modifier = Modifier.weight(1f)
                        )
                        // Swaps this id with the one before it. Enabling the button only when
                        // index > 0 keeps index - 1 from going below 0.
                        TextButton(
                            onClick = {
                                val moved = element.slotIds.toMutableList()
                                Collections.swap(moved, index, index - 1)
                                update(element.copy(slotIds = moved))
                            },
                            enabled = index > 0
                        ) { Text("▲ 前へ") }
                    }
                }
                Text(
                    "表示順を変えても、色1〜3の定義や色名の参照は変わりません。",
                    color = Muted,
                    fontSize = 12.sp
                )
            }
        } else {
            LowVisionToggle(
                checked = element.drawSeparator,
                onCheckedChange = {
                    update(element.copy(drawSeparator = it))
                },
                label = "仕切り線を引く"
            )
        }
        // addCaption returns a pair, and only its first part, the new design, is passed on.
        // onClose then ends editing, so the panel does not keep showing the element it started
        // from.
        androidx.compose.material3.OutlinedButton(
            onClick = {
                onChange(DesignMutations.addCaption(design, node.id, element).first)
                onClose()
            }
        ) { Text("見出しを追加") }
    }
    }
}

// The low-vision editor was written for element and region members the design API does not have;
// these stand-ins read them as unset, and a copy naming them leaves the element unchanged.
private val LayoutNode.isSlot: Boolean get() = false
private val DesignElement.isPermanent: Boolean get() = false
private val DesignElement.border: Int get() = 0
private val DesignElement.shadow: Boolean get() = false
private val DesignElement.drawSeparator: Boolean get() = false
private fun DesignElement.copy(border: Int = 0, shadow: Boolean = false, drawSeparator: Boolean = false) = this

/**
 * Copies the design with a root from which removeElement has taken the id, keeping every other
 * field of the design.
 */
private fun deleteElement(design: WindowDesign, id: String) = design.copy(root = design.root.removeElement(id))

// The low-vision controls, on the designer's own controls.
@Composable
private fun LowVisionLargeFontHost(content: @Composable () -> Unit) = content()

/**
 * Passes only the alignment and content to Row, so children can still call RowScope modifiers such
 * as weight.
 */
@Composable
private fun LvlRow(verticalAlignment: Alignment.Vertical, content: @Composable RowScope.() -> Unit) =
    Row(verticalAlignment = verticalAlignment, content = content)

@Composable
private fun LowVisionHorizontalDivider() = HorizontalDivider()

@Composable
private fun LowVisionSubsection(title: String) = SectionLabel(title)

// One step down or up; suffix is already part of valueLabel.
@Composable
private fun LowVisionValueStepperRow(value: Float, onValueChange: (Float) -> Unit, suffix: String, valueLabel: String) =
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The decrease and increase buttons each report the current value moved by exactly 1; the
        // caller rounds and stores the result.
        TextButton({ onValueChange(value - 1f) }, content = ComposableSingletonsDesignerControls.decreaseLabel)
        Text(valueLabel)
        TextButton({ onValueChange(value + 1f) }, content = ComposableSingletonsDesignerControls.increaseLabel)
    }

/**
 * Reorders the arguments so the label comes first, as DesignerToggle takes them.
 */
@Composable
private fun LowVisionToggle(checked: Boolean, onCheckedChange: (Boolean) -> Unit, label: String) =
    DesignerToggle(label, checked, onCheckedChange)

/**
 * Wraps the plain label string in a Text composable for the field's label slot.
 */
@Composable
private fun PanelTextField(value: String, onValueChange: (String) -> Unit, label: String, modifier: Modifier) =
    OutlinedTextField(value, onValueChange, modifier, label = { Text(label) })

/**
 * Passes the options, the current choice, the label function and the select callback to
 * SelectionChips in that order, with an empty title.
 */
@Composable
private fun <T> LowVisionChipMenu(options: List<T>, current: T, label: (T) -> String, onSelect: (T) -> Unit) =
    SelectionChips("", options, current, label, onSelect)
