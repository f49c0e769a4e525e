package dev.nortetra.app

import android.content.Context
import dev.nortetra.app.data.api.ClockOffset

/** Clock offset persisted in SharedPreferences so it survives process death. */
class PersistedClockOffset(context: Context) {
    private val sp = context.getSharedPreferences("clock", Context.MODE_PRIVATE)
    /**
     * Starts from the last stored value, 0 when none, and writes each value the callback receives
     * back with apply().
     */
    val offset = ClockOffset(sp.getLong("offset", 0L)) { sp.edit().putLong("offset", it).apply() }
}
