/*
 * Builds each frame profile's widget provider name from the app package plus its receiver, then
 * asks AppWidgetManager for placed widget ids across all profiles, or maps one id back to its
 * profile.
 */
package net.evnobex.koyominomado.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import net.evnobex.koyominomado.design.FrameProfile

/**
 * 窓枠プロバイダ（[FrameProfile] ごとの receiver クラス）の一覧・判定。
 * [FrameProfile] に対応しないプロバイダは含めない。
 */
object WindowProviders {

    /** [net.evnobex.koyominomado.design.FrameProfile.receiver] と一対一の ComponentName。 */
    fun component(context: Context, frame: FrameProfile): ComponentName =
        ComponentName(context.packageName, "${context.packageName}.widget.${frame.receiver}")

    /** 配置中の窓すべての appWidgetId（複数配置を含む）。 */
    fun ids(context: Context): IntArray =
        FrameProfile.entries
            .flatMap { frame ->
                AppWidgetManager.getInstance(context).getAppWidgetIds(component(context, frame))
                    .toList()
            }
            .distinct()
            .toIntArray()

    /** [id] がどの窓枠クラスに属するか。窓枠プロバイダ以外なら null。 */
    fun profile(context: Context, id: Int): FrameProfile? {
        // If the id has no widget info, such as an unbound or stale id, the lookup stops here with
        // null.
        val provider = AppWidgetManager.getInstance(context)
            .getAppWidgetInfo(id)?.provider ?: return null
        // Rebuilds every profile's name and returns the first equal one, so an id from any other
        // provider yields null.
        return FrameProfile.entries.firstOrNull { component(context, it) == provider }
    }
}
