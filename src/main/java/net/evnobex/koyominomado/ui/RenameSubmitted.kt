/*
 * Turns a design-and-name rename handler into a name-only callback, with the design fixed when it
 * is built.
 */
package net.evnobex.koyominomado.ui

import net.evnobex.koyominomado.design.WindowDesign

/** 名前の欄が確定されたら、その名前を届ける。 */
private class RenameSubmitted(
    private val design: WindowDesign,
    private val onRename: (WindowDesign, String) -> Unit,
) : (String) -> Unit {
    override fun invoke(name: String) = onRename(design, name)
}
