package dev.nortetra.app.data.api

/**
 * NTP-style estimate of the offset between the device clock and the server's
 * wall clock.
 *
 * Each sample feeds a standard NTP offset estimate,
 * `server_now + rtt/2 - device_now`. Samples with an RTT well above the best
 * seen (past the first few) are rejected before estimating, so one stalled
 * sample can't corrupt an already-good estimate. Accepted samples blend into
 * a small moving average rather than jumping the offset outright.
 *
 * Every accepted sample reports the new offset through [onChange], so a
 * caller can persist it and pass it back as the initial offset later.
 */
class ClockOffset(
    initialMs: Long = 0L,
    private val onChange: (Long) -> Unit = {},
) {
    /** Current offset in milliseconds (server clock minus device clock).
     * Starts at the initial value until the first sample lands. */
    @Volatile
    var offsetMs: Long = initialMs
        private set

    /** Samples folded in so far. 0 means [offsetMs] is still the initial
     * value. */
    @Volatile
    var samples: Int = 0
        private set

    // Stays Long.MAX_VALUE only until the first accepted sample, and rejection waits for three
    // samples, so the RTT multiply never sees it.
    @Volatile
    private var bestRttMs: Long = Long.MAX_VALUE

    /** Fold in one NTP-style sample, all timestamps in milliseconds, where
     * [serverNow] is the server's clock reading and [sentAtDevice] /
     * [receivedAtDevice] bracket the request on this device's own clock. */
    fun sample(serverNow: Long, sentAtDevice: Long, receivedAtDevice: Long) {
        val rtt = receivedAtDevice - sentAtDevice
        if (rtt < 0L) return  // device clock jumped mid-flight; sample garbage
        // Once past a few bootstrap samples, outright reject anything whose
        // RTT grossly exceeds the best seen.
        if (samples >= MIN_SAMPLES_BEFORE_OUTLIER_REJECTION
            && rtt > bestRttMs * OUTLIER_RTT_FACTOR
        ) return
        // Example: sent 1000, received 1200, server 5100 gives rtt 200 and offset 5100 + 100 -
        // 1200 = 4000. Integer rtt / 2 drops half a millisecond on odd RTTs.
        val sampleOffset = serverNow + rtt / 2 - receivedAtDevice
        // The first sample replaces the initial value outright; later ones weigh 1/4 against 3/4
        // of the old offset, e.g. 4000 then 4400 gives 4100.
        offsetMs = if (samples == 0) sampleOffset
        else (offsetMs * (SMOOTHING_DENOMINATOR - 1) + sampleOffset) / SMOOTHING_DENOMINATOR
        bestRttMs = minOf(bestRttMs, rtt)
        // Incremented after the offset update so the zero check above sees the count before this
        // sample.
        samples++
        onChange(offsetMs)
    }

    /** Current best-estimate server wall-clock time, in milliseconds since
     * the epoch — i.e. a device-clock reading shifted by the learned
     * offset. Defaults to `System.currentTimeMillis()` as the device
     * reading. */
    fun serverNow(deviceNow: Long = System.currentTimeMillis()): Long =
        deviceNow + offsetMs

    companion object {
        /** Weight of a full new sample vs. the running average, once past
         * the first. */
        private const val SMOOTHING_DENOMINATOR = 4
        /** Bootstrap window before outlier rejection kicks in — the first
         * few samples always fold in, since there's nothing to reject
         * against yet. */
        private const val MIN_SAMPLES_BEFORE_OUTLIER_REJECTION = 3
        /** A sample slower than this many times the best RTT seen is
         * rejected rather than folded in. */
        private const val OUTLIER_RTT_FACTOR = 2
    }
}
