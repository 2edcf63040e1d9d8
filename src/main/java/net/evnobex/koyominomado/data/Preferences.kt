package net.evnobex.koyominomado.data

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

/**
 * Persistent storage for the user's per-widget choices.
 *
 * Widget-specific settings are keyed by the app widget id
 * (prefix `widget.<id>.`) so each placed widget keeps its own.
 */
class Preferences(context: Context) {
    private val prefs = context.applicationContext
        .getSharedPreferences("koyomi", Context.MODE_PRIVATE)

    /** Per-widget options; a widget with no stored keys starts from the default options. */
    fun options(widgetId: Int? = null): WindowOptions {
        val prefix = widgetId?.let { "widget.$it." } ?: "default."
        val all = prefs.all
        val hasOwnKeys = all.keys.any { it.startsWith(prefix) }
        // A widget with no keys of its own (such as a freshly placed one) starts from the stored
        // default options rather than the built-in ones; the default itself falls back to
        // WindowOptions().
        val baseline = if (widgetId != null && !hasOwnKeys) options() else WindowOptions()
        return baseline.copy(
            mode = WindowMode.entries.firstOrNull { it.name == all[prefix + "mode"] }
                ?: baseline.mode,
            theme = WindowTheme.entries.firstOrNull { it.name == all[prefix + "theme"] }
                ?: baseline.theme,
            showDate = all[prefix + "date"] as? Boolean ?: baseline.showDate,
            largeText = all[prefix + "large"] as? Boolean ?: baseline.largeText,
        ).let { OptionsCodec.decode(all[prefix + "options3"] as? String, it) }
    }

    /**
     * @param durable wait for the change to reach the store (`commit`)
     * instead of writing it asynchronously (`apply`).
     */
    fun saveOptions(options: WindowOptions, widgetId: Int? = null, durable: Boolean = false) {
        val prefix = widgetId?.let { "widget.$it." } ?: "default."
        // durable uses commit and blocks until the write is done; otherwise apply returns at once.
        prefs.edit(commit = durable) {
            putString(prefix + "options3", OptionsCodec.encode(options))
            // Also kept as discrete keys.
            putString(prefix + "mode", options.mode.name)
            putString(prefix + "theme", options.theme.name)
            putBoolean(prefix + "date", options.showDate)
            putBoolean(prefix + "large", options.largeText)
        }
    }

    /** Forgets a removed widget's settings. */
    fun removeWidget(id: Int) {
        prefs.edit(commit = true) {
            // Keys are read from the stored map, not the pending edit; the trailing dot keeps
            // widget 1 from matching widget 12.
            prefs.all.keys.filter { key -> key.startsWith("widget.$id.") }
                .forEach(this::remove)
        }
    }

    /**
     * Carries a widget's settings over to another id and forgets the first
     * when the ids differ.
     */
    fun restoreWidget(oldId: Int, newId: Int) {
        // Reads before removing, so equal ids just rewrite the same settings and keep them.
        saveOptions(options(oldId), newId)
        if (oldId != newId) {
            removeWidget(oldId)
        }
    }

    /** Favorite place ids. */
    fun favorites(): Set<String> =
        (prefs.all["favorites"] as? Set<*>)?.filterIsInstance<String>()?.toSet().orEmpty()

    fun listen(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        prefs.registerOnSharedPreferenceChangeListener(listener)
    }

    fun unlisten(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
    }

    /** Toggles [id] in the favorites; returns the new set. */
    fun toggleFavorite(id: String): Set<String> {
        val current = favorites().toMutableSet()
        // add returns false when the id is already present, which turns the add into a removal.
        if (!current.add(id)) current.remove(id)
        prefs.edit { putStringSet("favorites", current) }
        return current
    }

    /** The smallest panorama group number not used by any of [ids]. */
    fun nextPanoramaGroup(ids: List<Int>): Int {
        // Only panorama widgets count; a group number left on a widget in another mode can be
        // reused.
        val used = ids.map { options(it) }
            .filter { it.mode == WindowMode.PANORAMA }
            .map { it.panoramaGroup }
            .toSet()
        // ids holds at most as many groups as widgets, so a free number is found well before the
        // upper bound.
        return (1..1000000).first { it !in used }
    }

    /** The widget recorded for the placement notice, or -1 when there is none. */
    fun placementNotice(): Int =
        prefs.all["placementNotice"] as? Int ?: -1

    /** Records [id] for the placement notice. */
    fun placed(id: Int) {
        prefs.edit(commit = true) { putInt("placementNotice", id) }
    }

    /** Clears the placement notice. */
    fun dismissPlacementNotice() {
        prefs.edit { remove("placementNotice") }
    }

    fun observe(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        prefs.registerOnSharedPreferenceChangeListener(listener)
    }

    fun stopObserving(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
    }

    /** Stores the shared options on every panorama widget of the same group. */
    fun savePanorama(options: WindowOptions, ids: List<Int>) {
        // The filter uses each widget's stored options, so a widget outside the group, or not in
        // panorama mode, is left untouched.
        val widgets = ids.map { it to options(it) }
            .filter { (_, widget) ->
                widget.mode == WindowMode.PANORAMA &&
                    widget.panoramaGroup == options.panoramaGroup
            }
        prefs.edit(commit = true) {
            // Only options3 is written; the discrete keys keep their earlier values, which
            // options() overrides with options3.
            widgets.forEach { (id, widget) ->
                putString(
                    "widget.$id.options3",
                    OptionsCodec.encode(options.sharedWith(widget)),
                )
            }
        }
    }
}
