/*
 * Advances a wrapping animation clock and its matrix phase on each tick while the run is active.
 * chained marks that the tick loop is live, and stopping clears it.
 */
package com.brasavex.app.ui

internal class PulseChain {

    var animMs: Int = 0
        private set

    var chained: Boolean = false
        private set

    var ticks: Int = 0
        private set

    var matrixPhase: Int = -1
        private set

    fun arm(running: Boolean) {
        if (running && !chained) chained = true
    }

    /**
     * Returns step so the caller can keep ticking, or null once not running. A positive
     * clockPauseTicks freezes animMs and the phase, but ticks still counts.
     */
    fun tick(running: Boolean, step: Int, clockPauseTicks: Int = 0): Int? {
        if (!running) { chained = false; return null }
        if (clockPauseTicks <= 0) {
            animMs = (animMs + step) % ANIM_WRAP_MS
            // One matrix phase every 125 ms of animation time.
            val phase = animMs / MATRIX_CELL_MS
            if (phase != matrixPhase) matrixPhase = phase
        }
        ticks++
        chained = true
        return step
    }
}
