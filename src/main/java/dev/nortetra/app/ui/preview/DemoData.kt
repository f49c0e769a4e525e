/*
 * Supplies fixed preview rows for the alerts and movers lists, each with a sparkline from spark
 * seeded so the same series repeats on every run; metricText renders a row's relative volume
 * through Format.
 */
package dev.nortetra.app.ui.preview

import dev.nortetra.app.ui.Format
import java.util.Random

/**
 * Offline preview content: canned alert and mover rows with deterministic
 * sparklines.
 */
object DemoData {
    /**
     * Returns 25 points starting at 100 plus seed: each of 24 steps adds a drift of +0.6 or -0.6
     * by direction plus noise in [-0.75, 0.75), so seed 1 going up starts at 101.0.
     */
    private fun spark(seed: Int, up: Boolean): List<Double> {
        var v = 100.0 + seed
        val out = mutableListOf(v)
        val rng = Random(seed.toLong())
        repeat(24) {
            v += (if (up) 0.6 else -0.6) + (rng.nextDouble() - 0.5) * 1.5
            out += v
        }
        return out
    }

    /**
     * Alert rows carry the alert text in the name field; the last two are dimmed.
     */
    val alerts = listOf(
        DemoRow("XYZ", "+3.4% in 5m", 12.34, 3.4, 7.8, spark(1, true), severity = "critical"),
        DemoRow("ACME", "+2.1% in 1m", 48.02, 2.1, 5.1, spark(2, true), severity = "high"),
        DemoRow("NVHX", "Gap +5.6% at open", 9.87, 5.6, 3.2, spark(3, true), severity = "normal"),
        DemoRow("QRST", "Rel vol 3.0×", 221.50, -1.2, 3.0, spark(4, false), severity = "info", dimmed = true),
    DemoRow("LULD", "Halted · LUDP", 4.10, -9.3, 12.4, spark(5, false), severity = "critical", dimmed = true),
    )

    val movers = listOf(
        DemoRow("AAPL", "Apple Inc.", 182.40, +1.28, 1.9, spark(11, true)),
        DemoRow("TSLA", "Tesla, Inc.", 248.12, +4.65, 6.2, spark(12, true)),
        DemoRow("NFLX", "Netflix, Inc.", 612.30, -2.03, 2.4, spark(13, false)),
        DemoRow("SMCI", "Super Micro Computer", 31.77, +8.90, 9.1, spark(14, true)),
        DemoRow("GME", "GameStop Corp.", 22.05, -5.44, 4.8, spark(15, false)),
    )

    fun DemoRow.metricText(): String = Format.relVol(relVol)
}
