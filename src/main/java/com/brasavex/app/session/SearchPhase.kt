/*
 * Models search progress: idle, loading, done with a reply, or failed with a message.
 */
package com.brasavex.app.session

sealed interface SearchPhase {
    object Idle : SearchPhase
    object Loading : SearchPhase
    data class Done(val reply: SearchReply) : SearchPhase
    data class Failed(val message: String) : SearchPhase
}
