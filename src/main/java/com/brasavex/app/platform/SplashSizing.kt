package com.brasavex.app.platform

/**
 * Single source of truth for the splash mark.
 *
 * The mark is sized relative to the window's short edge:
 *   length = clamp(shortEdge * ARTWORK_RATIO, ARTWORK_MIN_DP, ARTWORK_MAX_DP)
 *   canvas = artwork / ARTWORK_IN_CANVAS
 *
 * `ARTWORK_RATIO` is the fraction of the window's short edge the icon occupies.
 * Every caller reads these constants, so changing the ratio scales the whole
 * splash together.
 */
object SplashSizing {
    /** Fraction of the window short edge the splash ARTWORK (icon) occupies. */
    const val ARTWORK_RATIO = 0.30f

    /** Lower bound of the artwork edge, in dp. */
    const val ARTWORK_MIN_DP = 96f

    /** Upper bound of the artwork edge, in dp. */
    const val ARTWORK_MAX_DP = 200f

    /** The adaptive safe-zone fraction the artwork occupies of its canvas. */
    const val ARTWORK_IN_CANVAS = 0.78f

    /** The two px sizes a splash mark needs: the adaptive-icon CANVAS edge and
     * the ARTWORK edge inside it (the mark the user actually sees). */
    data class Box(val canvasPx: Int, val artworkPx: Int)

    /**
     * Resolve the splash [Box] from the window's real pixel size + density. Pure
     * (no Android types); the single place the clamp→px→canvas math lives.
     * A non-positive window (not yet laid out) yields a zero box.
     */
    fun box(windowWpx: Int, windowHpx: Int, density: Float): Box {
        /**
         * A zero or negative density would break the division below, so any non-positive input
         * yields Box(0, 0).
         */
        if (windowWpx <= 0 || windowHpx <= 0 || density <= 0f) return Box(0, 0)
        val shortEdgeDp = minOf(windowWpx, windowHpx) / density
        /**
         * Example: 1080 px wide at density 3 gives a 360 dp short edge, times 0.30 is 108 dp,
         * which is inside [96, 200].
         */
        val artworkDp = (shortEdgeDp * ARTWORK_RATIO).coerceIn(ARTWORK_MIN_DP, ARTWORK_MAX_DP)
        /**
         * toInt truncates (108 dp × 3 ≈ 324 px); the floor of 1 keeps a tiny density from
         * producing 0.
         */
        val artworkPx = (artworkDp * density).toInt().coerceAtLeast(1)
        /**
         * The canvas is always at least the artwork size, since it divides by 0.78 (324 / 0.78 ≈
         * 415 px).
         */
        val canvasPx = (artworkPx / ARTWORK_IN_CANVAS).toInt().coerceAtLeast(1)
        return Box(canvasPx, artworkPx)
    }
}
