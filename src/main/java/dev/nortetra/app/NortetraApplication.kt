package dev.nortetra.app

import android.app.Application

/** Holds the manual DI container. */
class NortetraApplication : Application() {
    /**
     * Built lazily, but onCreate forces and starts it before any activity reads it.
     */
    val appGraph: AppGraph by lazy { AppGraph(this) }
    override fun onCreate() {
        super.onCreate()
        appGraph.start()
    }
}
