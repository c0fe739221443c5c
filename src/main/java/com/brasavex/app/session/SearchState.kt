/*
 * Pairs a query with its search phase; reply is non-null only when the phase is Done.
 */
package com.brasavex.app.session

data class SearchState(
    val query: String = "",
    val phase: SearchPhase = SearchPhase.Idle,
) {
    val reply: SearchReply? get() = (phase as? SearchPhase.Done)?.reply

    companion object {
        val IDLE = SearchState()
    }
}
