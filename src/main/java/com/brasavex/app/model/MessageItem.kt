package com.brasavex.app.model

/**
 * A single entry in the chat transcript: a user turn, the assistant's reply,
 * a tool call, or an injected/system notice.
 */
sealed interface MessageItem {
  /** A user turn. One or more attachments may accompany the text. */
  data class User(
    val id: String,
    val text: String,
    val attachments: List<Attachment> = emptyList(),
    val time: Long = 0L, // 0 = unknown
  ) : MessageItem

  /**
   * The assistant's reply. [reasoning] and [text] are kept apart. [running] is
   * true while the reply is still in progress. [step] and [turn] are -1 when
   * unknown.
   */
  data class Assistant(
    val id: String,
    val reasoning: String,
    val text: String,
    val running: Boolean,
    val error: String? = null,
    val step: Int = -1,   // chat step that produced this answer
    val turn: Int = -1,   // turn this reply closed
    val time: Long = 0L,  // 0 = unknown
    val turnMs: Long = 0L, // model turn time, 0 = unknown
  ) : MessageItem

  /** A tool invocation rendered as its own transcript item. */
  data class Tool(
    val call: ToolCall,
  ) : MessageItem

  /** An injected notice with a badge, label and source, kept apart from regular chat turns. */
  data class Injected(
    val id: String,
    val badge: String,
    val label: String,
    val text: String,
    val sourceLabel: String,
    val pending: Boolean,
  ) : MessageItem

  /** A local notice, styled by [level]. */
  data class System(
    val text: String,
    val level: SystemLevel = SystemLevel.Error,
  ) : MessageItem
}
