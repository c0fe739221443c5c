package com.brasavex.app.ui

/**
 * A count takes priority over the streaming hint.
 */
internal fun newContentLabel(count: Int, streaming: Boolean): String = when {
    count > 0 -> "有 $count 条新消息 ↓"
    streaming -> "有新内容 ↓"
    else -> ""
}
