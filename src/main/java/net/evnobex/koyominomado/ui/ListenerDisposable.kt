package net.evnobex.koyominomado.ui

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult
import net.evnobex.koyominomado.design.WindowRepository

// Stops listening to repository changes when the effect leaves the composition.
class ListenerDisposable(
    private val repository: WindowRepository,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener,
) : DisposableEffectResult {
    /**
     * Unregisters the same listener instance that was given at construction, so it must be the
     * object that was registered.
     */
    override fun dispose() = repository.unlisten(listener)
}
