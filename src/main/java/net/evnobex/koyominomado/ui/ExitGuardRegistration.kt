/*
 * Unregisters the guard owner from the exit guard when Compose disposes the effect returning this.
 */
package net.evnobex.koyominomado.ui

import androidx.compose.runtime.DisposableEffectResult

internal class ExitGuardRegistration(
    private val exitGuard: EditorExitGuard,
    private val guardOwner: Any,
) : DisposableEffectResult {
    override fun dispose() {
        exitGuard.unregister(guardOwner)
    }
}
