package net.evnobex.koyominomado.ui

import android.app.Application

/** The application: readies the motif artwork before anything draws. */
class KoyominoMadoApp : Application() {
    override fun onCreate() {
        super.onCreate()
        MotifArtwork.initialize(assets)
    }
}
