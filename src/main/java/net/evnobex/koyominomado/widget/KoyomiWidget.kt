/*
 * Draws each home-screen widget as one bitmap in Glance. The GlanceId is first mapped to the app
 * widget id. Inside the composition, the renderKey value in the Glance preferences state acts as a
 * version number, and a change to it reloads the remembered design, panel and bitmap. The design
 * comes from WindowRepository, or is a placeholder asking the user to tap and set up.
 * WindowRenderer draws it at the host's exact size. A tap opens the setup screen for a placeholder
 * and the main screen otherwise.
 */
package net.evnobex.koyominomado.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.datastore.preferences.core.Preferences
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalSize
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.provideContent
import androidx.glance.currentState
import androidx.glance.layout.ContentScale
import androidx.glance.layout.fillMaxSize
import androidx.glance.state.PreferencesGlanceStateDefinition
import java.time.Instant
import kotlin.math.sqrt
import net.evnobex.koyominomado.MainActivity
import net.evnobex.koyominomado.WidgetConfigureActivity
import net.evnobex.koyominomado.design.Align
import net.evnobex.koyominomado.design.DesignElement
import net.evnobex.koyominomado.design.DesignSource
import net.evnobex.koyominomado.design.ElementKind
import net.evnobex.koyominomado.design.FrameProfile
import net.evnobex.koyominomado.design.HostSize
import net.evnobex.koyominomado.design.LayoutNode
import net.evnobex.koyominomado.design.SourceKind
import net.evnobex.koyominomado.design.WindowDesign
import net.evnobex.koyominomado.design.WindowRenderer
import net.evnobex.koyominomado.design.WindowRepository

/** ウィジェット本体。内容は Bitmap として描く。 */
class KoyomiWidget : GlanceAppWidget() {

    /**
     * Preferences-backed state, so the renderKey entry read below can be changed from outside to
     * make the remembered design and panel reload.
     */
    override val stateDefinition = PreferencesGlanceStateDefinition

    /**
     * Exact mode recomposes with the host's real size, which LocalSize reports and the bitmap is
     * rendered to.
     */
    override val sizeMode: SizeMode = SizeMode.Exact

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // Resolved once, outside provideContent; every repository lookup below uses this integer
        // id.
        val appWidgetId = GlanceAppWidgetManager(context).getAppWidgetId(id)

        provideContent {
            val prefs = currentState<Preferences>()
            val renderVersion = prefs[WidgetUpdates.renderKey]
            val repository = remember { WindowRepository(context) }
            // Keyed on renderVersion, so the repository is queried again only when that value
            // changes; stored edits are not shown until then.
            val liveDesign = remember(renderVersion) { repository.forWidget(appWidgetId) }
            val design = remember(liveDesign) {
                liveDesign
                    ?: unconfiguredWindow(WindowProviders.profile(context, appWidgetId) ?: FrameProfile.SQUARE)
            }
            // A widget with no binding falls back to panel 0.
            val panelIndex = remember(renderVersion) {
                repository.binding(appWidgetId)?.panel ?: 0
            }

            val sizeDp = LocalSize.current
            // Runs again whenever the reported size changes, storing width and height in dp for
            // this widget id.
            LaunchedEffect(sizeDp) {
                repository.recordHostSize(
                    appWidgetId,
                    HostSize(sizeDp.width.value, sizeDp.height.value),
                )
            }
            val metrics = context.resources.displayMetrics
            // Bitmap edge in pixels is the square root of a quarter of the screen area, clamped to
            // 128..700; e.g. 1080×2400 gives sqrt(648000) ≈ 804, clamped to 700, and 720×1280
            // gives 480.
            val target = sqrt((metrics.widthPixels.toDouble() * metrics.heightPixels) / 4.0).toInt().coerceIn(128, 700)
            val fontScale = context.resources.configuration.fontScale
            // Instant.now() is taken only when the design, size, font scale or renderVersion
            // changes, so the drawn time stays fixed between those changes; sizes are floored at 1
            // dp.
            val rendered = remember(design, sizeDp, fontScale, renderVersion) {
                WindowRenderer.render(
                    context,
                    design,
                    sizeDp.width.value.coerceAtLeast(1f),
                    sizeDp.height.value.coerceAtLeast(1f),
                    Instant.now(),
                    panelIndex,
                    edge = target,
                )
            }

            // 未設定ならデザイン選択へ、設定済みならメイン画面を開く。
            // URI で窓ごとに Intent を区別する。
            val destination = if (liveDesign == null) {
                WidgetConfigureActivity::class.java
            } else {
                MainActivity::class.java
            }
            val launch = Intent(context, destination).apply {
                putExtra("show_window", true)
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                // CLEAR_TOP removes any activities above an existing instance of the destination
                // in the task instead of stacking a new one.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                // Extras do not count toward Intent equality, so without a per-id data URI the
                // launch intents of two widgets would compare equal.
                data = Uri.parse("koyomi://window/$appWidgetId")
            }

            Image(
                provider = ImageProvider(rendered.bitmap),
                contentDescription = if (liveDesign == null)
                    "タップして窓の内容を選ぶ" else rendered.description,
                modifier = GlanceModifier
                    .fillMaxSize()
                    .clickable(actionStartActivity(launch)),
                contentScale = ContentScale.FillBounds,
            )
        }
    }
}

/** 設定待ち窓は、最初からテンプレートと接続元をデータとして持つ。 */
private fun unconfiguredWindow(frame: FrameProfile): WindowDesign = WindowDesign(
    frame = frame,
    sources = listOf(
        DesignSource(
            id = "setup",
            kind = SourceKind.CUSTOM,
            text = "タップして設定",
        ),
    ),
    root = LayoutNode(
        weight = 2f,
        textAlign = Align.CENTER,
        elements = listOf(
            DesignElement(
                sourceId = "setup",
                kind = ElementKind.TEXT,
                maxLines = 1,
                fontSize = 12f,
                align = Align.CENTER,
            ),
        ),
    ),
)
