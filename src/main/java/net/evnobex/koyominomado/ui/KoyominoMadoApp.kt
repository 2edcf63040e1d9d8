package net.evnobex.koyominomado.ui

import android.app.Application
import androidx.work.Configuration

/**
 * The application: readies the motif artwork before anything draws, and gives WorkManager (widget
 * refreshes and Glance sessions) its configuration when it is first used.
 */
class KoyominoMadoApp : Application(), Configuration.Provider {
    override fun onCreate() {
        super.onCreate()
        // Runs before any activity or widget code, so artwork is ready before the first draw.
        MotifArtwork.initialize(assets)
    }

    /**
     * Default WorkManager settings, built when WorkManager first asks for them.
     */
    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()
}
