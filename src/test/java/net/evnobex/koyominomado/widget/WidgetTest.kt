/*
 * Tests the home screen widget under Robolectric with native graphics, so real bitmaps are drawn.
 * The place helper binds a widget id to the receiver of one frame on the shadow host, and
 * showAndTap composes the widget, inflates its views, writes the picture to disk and clicks it.
 * The tests check the drawn window and the launched screen for configured and unconfigured
 * widgets, the manifest's receivers and configure screen, and the refresh that follows a date
 * change. All tests share the one application context.
 */
package net.evnobex.koyominomado.widget

import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.glance.ExperimentalGlanceApi
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.compose
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import java.io.File
import kotlinx.coroutines.runBlocking
import net.evnobex.koyominomado.MainActivity
import net.evnobex.koyominomado.WidgetConfigureActivity
import net.evnobex.koyominomado.design.DesignExamples
import net.evnobex.koyominomado.design.FrameProfile
import net.evnobex.koyominomado.design.WindowRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** A widget placed on the host draws its saved window at its size, or the setup window, and its tap opens the app. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WidgetTest {
    /**
     * The application context is shared by the host shadow, Glance, WorkManager and the
     * repository, so widget ids and saved configurations stay in one place.
     */
    private val context = ApplicationProvider.getApplicationContext<Application>()

    /** Places a widget of [frame] on the host (ShadowAppWidgetManager), without running its receiver. */
    private fun place(id: Int, frame: FrameProfile): Int {
        // The provider is the receiver component for this frame, so each frame binds to its own
        // receiver.
        val info = AppWidgetProviderInfo().apply { provider = WindowProviders.component(context, frame) }
        // Binding through the shadow puts the id on the host without sending any update broadcast,
        // so nothing is drawn before showAndTap.
        shadowOf(AppWidgetManager.getInstance(context)).addBoundWidget(id, info)
        return id
    }

    /** Composes the widget at [size], applies its RemoteViews, saves the picture and taps it. */
    @OptIn(ExperimentalGlanceApi::class)
    private fun showAndTap(id: Int, size: DpSize, name: String): Pair<ImageView, Intent> = runBlocking {
        // Glance works with its own id, so the host's integer id is mapped to it first.
        val glanceId = GlanceAppWidgetManager(context).getGlanceIdBy(id)
        // Compose gives RemoteViews, and applying them into a FrameLayout parent inflates real
        // views that can be searched and clicked.
        val root = KoyomiWidget().compose(context, id = glanceId, size = size).apply(context, FrameLayout(context))
        val images = mutableListOf<ImageView>()
        fun walk(v: View) {
            // Only visible images count, so hidden ones do not make the lookup below ambiguous.
            if (v is ImageView && v.visibility == View.VISIBLE) images += v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        // Exactly one visible image with a content description must exist; otherwise the error
        // lists every image found.
        val image = images.singleOrNull { it.contentDescription != null }
            ?: error("images: " + images.map { "${it.contentDescription} ${it.drawable}" })
        val bitmap = (image.drawable as BitmapDrawable).bitmap
        // The directory is created first; PNG is lossless, so the quality argument has no effect.
        File("target/screenshots/widget-$name.png").apply { parentFile!!.mkdirs() }
            .outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Walks up from the image to the nearest ancestor with a click listener; first throws if
        // none has one.
        generateSequence<View>(image) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        // The click starts an activity through the shadow context, and that intent is returned for
        // checks.
        image to shadowOf(context).nextStartedActivity
    }

    @Test
    fun configuredWidgetDrawsItsWindowAtItsSizeAndOpensTheApp() {
        val frame = FrameProfile.WIDE
        val id = place(7, frame)
        // A saved configuration for this id makes the widget draw its window instead of the setup
        // window.
        WindowRepository(context).completeConfiguration(id, DesignExamples.create(0).copy(frame = frame), 0, frame, "test")
        val (image, launch) = showAndTap(id, DpSize(frame.width.dp, frame.height.dp), "wide")
        val bitmap = (image.drawable as BitmapDrawable).bitmap
        // The bitmap's aspect ratio must match the frame's within 0.05.
        assertEquals(frame.width / frame.height, bitmap.width.toFloat() / bitmap.height, 0.05f)
        assertEquals(MainActivity::class.java.name, launch.component?.className)
        // The -1 default makes a missing id extra fail the check.
        assertEquals(id, launch.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
    }

    @Test
    fun unconfiguredWidgetDrawsTheSetupWindowAndOpensTheConfigureScreen() {
        val id = place(8, FrameProfile.SMALL)
        // This small square size is enough, since the setup window ignores the saved design.
        val (image, launch) = showAndTap(id, DpSize(80.dp, 80.dp), "setup")
        assertEquals("タップして窓の内容を選ぶ", image.contentDescription)
        assertEquals(WidgetConfigureActivity::class.java.name, launch.component?.className)
        assertEquals(id, launch.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
    }

    @Test
    fun manifestDeclaresTheSixReceiversAndTheConfigureScreen() {
        val pm = context.packageManager
        val update = Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(context.packageName)
        val receivers = pm.queryBroadcastReceivers(update, 0).map { it.activityInfo.name }.toSet()
        // Comparing sets requires one update receiver per frame profile, with none missing and
        // none extra.
        assertEquals(FrameProfile.entries.map { WindowProviders.component(context, it).className }.toSet(), receivers)
        val configure = Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setPackage(context.packageName)
        val activities = pm.queryIntentActivities(configure, 0).map { it.activityInfo.name }
        assertEquals(listOf(WidgetConfigureActivity::class.java.name), activities)
        // A widget placed with the TALL frame resolves back to a profile.
        assertNotNull(WindowProviders.profile(context, place(9, FrameProfile.TALL)))
    }

    @Test
    fun aDateChangeRefreshesTheWidgets() {
        // Counts the work queued under the refresh worker's class name; get blocks until the list
        // is ready.
        val refreshes = { WorkManager.getInstance(context).getWorkInfosByTag(WidgetRefreshWorker::class.java.name).get().size }
        val before = refreshes()
        // Other broadcasts are ignored.
        ClockChangeReceiver().onReceive(context, Intent(Intent.ACTION_SCREEN_ON))
        assertEquals(before, refreshes())
        context.sendBroadcast(Intent(Intent.ACTION_DATE_CHANGED))
        // Idling the main looper delivers the broadcast to the registered receiver before the
        // count is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(refreshes() > before)
    }
}
