/*
 * Returned from a DisposableEffect, so the owner is removed from the editor exit guard when the
 * effect is disposed.
 */
package net.evnobex.koyominomado

import androidx.compose.runtime.DisposableEffectResult

import net.evnobex.koyominomado.ui.EditorExitGuard

internal class ExitGuardRegistration(
    private val exitGuard: EditorExitGuard,
    private val owner: Any,
) : DisposableEffectResult {
    override fun dispose() = exitGuard.unregister(owner)
}
