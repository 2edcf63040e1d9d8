/*
 * Packages the favorite action as a (String) -> Unit callback, passing the captured preferences
 * and favorites state with each key to koyomiAppFavorite.
 */
package net.evnobex.koyominomado.ui

import androidx.compose.runtime.MutableState
import net.evnobex.koyominomado.data.Preferences

// KoyomiApp のお気に入りトグル。
internal class FavoriteHandler(
    private val prefs: Preferences,
    private val favorites: MutableState<Set<String>>,
) : (String) -> Unit {
    override fun invoke(key: String) {
        koyomiAppFavorite(prefs, favorites, key)
    }
}
