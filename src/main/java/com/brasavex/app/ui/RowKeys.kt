package com.brasavex.app.ui

import com.brasavex.app.model.MessageItem

/** Stable identity for a [MessageItem] -- the key a [ChatRow] is
 *  bound to. */
object RowKeys {
    /**
     * Maximum number of [ChatRow]s retained by [RowRegistry]; beyond it
     * the oldest retained rows are evicted.
     */
    const val BUDGET = 512

    /**
     * Stable key for a message row. Tool rows are keyed by their call id;
     * System items have no string key and return null.
     */
    fun keyOf(item: MessageItem): String? = when (item) {
        is MessageItem.User -> item.id
        is MessageItem.Assistant -> item.id
        is MessageItem.Tool -> "tool:${item.call.callId}"
        is MessageItem.Injected -> item.id
        is MessageItem.System -> null
    }
}
