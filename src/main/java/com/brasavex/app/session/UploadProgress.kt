package com.brasavex.app.session

/**
 * A snapshot of an in-flight picked-file upload for the drain indicator: the
 * current [phase] plus the [done]/[total] byte counts reported for it.
 */
data class UploadProgress(
    val phase: UploadPhase,
    val done: Long = 0L,
    val total: Long = 0L,
) {
    /** A bar can be shown only when there's a real total to measure against. */
    val determinate: Boolean get() = total > 0L

    /** 0..1 for determinate; 0 for indeterminate (caller renders a spinner). */
    val fraction: Float get() =
        if (determinate) (done.toFloat() / total).coerceIn(0f, 1f) else 0f

    /** Whole-number percent for the text label; empty when indeterminate. */
    val percentText: String
        get() = if (determinate) "${(fraction * 100).toInt()}%" else ""

    /**
     * Merge a fresh raw event with the previously-displayed snapshot. Within the
     * same phase a late stale event must not move the visible bar backward.
     * Different phases still replace wholesale.
     */
    fun merge(previous: UploadProgress?): UploadProgress {
        // No earlier snapshot or a new phase: the fresh event replaces it, even with lower counts.
        if (previous == null || previous.phase != phase) return this
        // Without totals on both sides there's nothing to compare; the fresh event wins.
        if (!determinate || !previous.determinate) return this
        // E.g. shown 40/100, late 30/100 stays 40/100.
        return copy(done = maxOf(done, previous.done), total = maxOf(total, previous.total))
    }
}
