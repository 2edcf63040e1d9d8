/*
 * Gives a Compose DisposableEffect its cleanup: dispose() passes the captured SharedPreferences
 * change listener to repository.unlisten when the effect leaves composition or restarts.
 */
package net.evnobex.koyominomado.ui

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult
import net.evnobex.koyominomado.design.WindowRepository

// KoyomiApp DisposableEffect → リスナー登録解除。
class RepositoryListenerDisposable(
    private val repository: WindowRepository,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener,
) : DisposableEffectResult {
    override fun dispose() {
        repository.unlisten(listener)
    }
}
