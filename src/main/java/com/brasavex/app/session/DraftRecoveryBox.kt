/*
 * Keeps saved drafts in a StateFlow map keyed by record id. restore adds a draft stamped with
 * owner and epoch, consume removes one, and clear empties the map.
 */
package com.brasavex.app.session

import com.brasavex.app.AccountNow
import com.brasavex.app.AccountOperation
import com.brasavex.app.sync.SkLock
import com.brasavex.app.sync.newUuidV4

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class DraftRecoveryBox(private val lock: SkLock, private val current: () -> AccountNow) {
    private val _recovery = MutableStateFlow<Map<String, DraftRecovery>>(emptyMap())
    val recovery: StateFlow<Map<String, DraftRecovery>> = _recovery

    /**
     * Returns true only if this call removed the entry, so of two concurrent calls for one id,
     * only one gets true.
     */
    fun consume(requestId: String): Boolean {
        var existed = false
        _recovery.update { m ->
            // Set on every attempt, as update may run this again after a lost race.
            existed = requestId in m
            if (existed) {
                m - requestId
            } else m
        }
        return existed
    }

    fun restore(text: String, source: String, recordId: String?, sessionId: String?, fallbackSession: () -> String?): Boolean {
        if (text.isBlank()) return false
        // Blank text, or no session from either source, returns false and stores nothing.
        val sid = sessionId ?: fallbackSession() ?: return false
        // The owner and epoch are captured while holding the lock.
        val op = lock.withLock { AccountOperation.capture(current) }
        // Without a record id, each call adds a new key; a repeated record id replaces the earlier
        // draft.
        val rid = recordId ?: "$sid-${newUuidV4()}"
        _recovery.update { it + (rid to DraftRecovery(rid, op.ownerId, op.epoch, sid, source, text)) }
        return true
    }

    fun clear() {
        _recovery.value = emptyMap()
    }
}
