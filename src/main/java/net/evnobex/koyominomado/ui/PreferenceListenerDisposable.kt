/*
 * Returned from a Compose DisposableEffect, so dispose() runs when the effect leaves composition
 * or restarts and removes the captured listener through prefs.unlisten.
 */
package net.evnobex.koyominomado.ui

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult
import net.evnobex.koyominomado.data.Preferences

// KoyomiApp DisposableEffect → リスナー登録解除。
class PreferenceListenerDisposable(
    private val prefs: Preferences,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener,
) : DisposableEffectResult {
    override fun dispose() {
        prefs.unlisten(listener)
    }
}
