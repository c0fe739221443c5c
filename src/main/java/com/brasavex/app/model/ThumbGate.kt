package com.brasavex.app.model

/**
 * Per-id attempt gate: an id may be begun at most [maxAttempts] times, never
 * while an attempt is in flight and never again after a success.
 */
class ThumbGate(private val maxAttempts: Int = 3) {
    private val attempts = HashMap<String, Int>()
    private val inFlight = HashSet<String>()
    private val done = HashSet<String>()

    /** True when the caller may start an attempt for this id. */
    fun begin(id: String): Boolean {
        // Checked before counting, so a refused call never uses up an attempt.
        if (id in done || id in inFlight) return false
        val n = attempts[id] ?: 0
        if (n >= maxAttempts) return false
        attempts[id] = n + 1
        inFlight.add(id)
        return true
    }

    /** Mark an attempt finished. Success locks the id; failure leaves the
     *  remaining attempts available. */
    fun end(id: String, success: Boolean) {
        inFlight.remove(id)
        // A failure keeps its count, so the id can be begun again until maxAttempts is reached.
        if (success) done.add(id)
    }

    /** Cancel an in-flight attempt without counting it. */
    fun retract(id: String) {
        inFlight.remove(id)
        // Gives back the attempt begin counted; at zero the entry is dropped and attemptsOf
        // returns 0.
        val n = (attempts[id] ?: 0) - 1
        if (n <= 0) attempts.remove(id) else attempts[id] = n
    }

    fun attemptsOf(id: String): Int = attempts[id] ?: 0
    fun isDone(id: String): Boolean = id in done
    fun reset() { attempts.clear(); inFlight.clear(); done.clear() }
}
