package dev.nortetra.app

import android.app.Application
import androidx.work.Configuration

/** Holds the manual DI container. */
class NortetraApplication : Application(), Configuration.Provider {
    /**
     * Built lazily, but onCreate forces and starts it before any activity reads it.
     */
    val appGraph: AppGraph by lazy { AppGraph(this) }
    override fun onCreate() {
        super.onCreate()
        appGraph.start()
    }

    // WorkManager initialises on demand from this (no manifest merger brings in its start-up provider).
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
