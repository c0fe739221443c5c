/*
 * Holds a sorted page of history entries. merge folds them onto an existing log, passes that
 * result and a snapshot to backfillMissing, then sets the paging fields.
 */
package com.brasavex.app.session

import com.brasavex.app.model.ChatLog
import kotlinx.serialization.json.JsonObject
import kotlin.math.min

class PreparedHistoryPage(
    private val sorted: List<JsonObject>,
    private val snapshot: ChatLog,
    private val fold: (ChatLog, JsonObject) -> ChatLog,
) {
    fun merge(existing: ChatLog, hasMore: Boolean, oldestSeq: Long): ChatLog {
        if (sorted.isEmpty()) {
            // An empty page keeps the entries as they are; min means oldestSeq never moves later,
            // so 40 and 55 give 40.
            return existing.copy(hasMoreOlder = hasMore, oldestSeq = min(existing.oldestSeq, oldestSeq))
        }
        val incremental = sorted.fold(existing, fold)
        return backfillMissing(incremental, snapshot)
            .copy(hasMoreOlder = hasMore, oldestSeq = min(incremental.oldestSeq, oldestSeq))
    }
}
