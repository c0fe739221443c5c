package com.brasavex.app.ui

import com.brasavex.app.model.MessageItem
import com.tencent.kuikly.core.base.PagerScope

/**
 * Keyed row storage plus FIFO eviction in order of last lookup. System items, which have no
 * string key, are stored under the item itself.
 */
class RowRegistry(private val scope: PagerScope) {
    private val map = HashMap<String, ChatRow>()
    private val sysMap = HashMap<MessageItem.System, ChatRow>()
    /**
     * One queue holds both String keys and System items, so eviction order spans both maps.
     */
    private val order = FifoQueue<Any>()

    fun rowFor(index: Int, item: MessageItem): ChatRow {
        val k = RowKeys.keyOf(item)
        return if (k != null) {
            // Moved to the back on every lookup, including for rows that already exist, so the rows
            // just used are evicted last.
            order.remove(k); order.add(k)
            val r = map.getOrPut(k) { create(k, item) }
            evictIfOverBudget()
            r
        } else {
            val m = item as MessageItem.System   // keyOf==null ⇒ always System
            order.remove(m); order.add(m)
            // System rows are keyed by the item itself, and its text becomes the row's key.
            val r = sysMap.getOrPut(m) { create(m.text, item) }
            evictIfOverBudget()
            r
        }
    }

    private fun create(key: String, item: MessageItem): ChatRow {
        val kind = when (item) {
            is MessageItem.User -> ChatRow.Kind.User
            is MessageItem.Assistant -> ChatRow.Kind.Assistant
            is MessageItem.Tool -> ChatRow.Kind.Tool
            is MessageItem.Injected -> ChatRow.Kind.Injected
            is MessageItem.System -> ChatRow.Kind.System
        }
        return ChatRow(scope, key, kind)
    }

    private fun evictIfOverBudget() {
        // The cap covers both maps together (512). Oldest queue entries go first, and eviction
        // stops once the queue is empty.
        while (map.size + sysMap.size > RowKeys.BUDGET) {
            when (val k = order.pollOldest() ?: return) {
                is MessageItem.System -> sysMap.remove(k)
                is String -> map.remove(k)
            }
        }
    }

    fun clear() {
        map.clear(); sysMap.clear(); order.clear()
    }
}
