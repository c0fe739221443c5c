package com.brasavex.app.model

/**
 * 聊天历史的视图投影。
 * - [items] 最新一窗（尾巴）；
 * - [olderItems] 接在 [items] 之前的较早消息（按时间升序）；渲染时 older++items；
 * - [hasMoreOlder] 是否还能继续向上翻；
 * - [turnStartedAt] 当前在跑一轮的起始时间，0 表示无。
 */
data class ChatLog(
    val title: String = "",
    val items: List<MessageItem> = emptyList(),
    val running: Boolean = false,
    val watermark: Long = -1L,
    val todos: List<TodoItem> = emptyList(),
    val olderItems: List<MessageItem> = emptyList(),
    val hasMoreOlder: Boolean = false,
    val oldestSeq: Long = Long.MAX_VALUE,
    val turnStartedAt: Long = 0L,
)
