/*
 * Binds prefs and the favorites state to koyomiAppFavorite, giving a (String) -> Unit that
 * forwards each name it receives.
 */
package net.evnobex.koyominomado.ui

import androidx.compose.runtime.MutableState
import net.evnobex.koyominomado.data.Preferences

private class KoyomiAppFavoriteToggle(
    private val prefs: Preferences,
    private val favorites: MutableState<Set<String>>,
) : (String) -> Unit {
    override fun invoke(name: String) = koyomiAppFavorite(prefs, favorites, name)
}
