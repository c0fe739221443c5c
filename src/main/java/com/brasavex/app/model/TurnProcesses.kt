package com.brasavex.app.model

object TurnProcesses {
  /**
   * Smallest number of process units (non-final assistant messages + tool
   * calls, plus the final reply's thinking) for which a fold is made.
   */
  const val FOLD_MIN = 2

  /**
   * Walks the flat item list and, per block up to the next user message,
   * decides the fold plan. `running` only marks the trailing block as live.
   */
  fun scan(items: List<MessageItem>, running: Boolean): List<ProcessSlot?> {
    // Rows outside any fold stay null in the result.
    val out = arrayOfNulls<ProcessSlot>(items.size)
    var i = 0
    while (i < items.size) {
      var end = i
      while (end < items.size && items[end] !is MessageItem.User) end++
      val blockEnd = if (end < items.size) end + 1 else items.size
      // Only the block reaching the end of the list, with no user message after it, can be live.
      markBlock(out, items, i, end, running && end >= items.size)
      i = blockEnd
    }
    return out.asList()
  }

  private fun markBlock(
    out: Array<ProcessSlot?>,
    items: List<MessageItem>,
    from: Int,
    processEnd: Int, // exclusive — process rows live in [from, processEnd)
    live: Boolean,
  ) {
    // The last finished assistant with visible text in the block is the
    // block's final reply.
    var finalReplyIndex = -1
    // Scanning backwards stops at the latest finished assistant with visible text.
    for (j in processEnd - 1 downTo from) {
      val it = items[j]
      if (it is MessageItem.Assistant && !it.running && it.text.isNotBlank()) {
        finalReplyIndex = j
        break
      }
    }
    val rows = ArrayList<Int>(4)
    var thinks = 0
    var msgs = 0
    var tools = 0
    var failedTools = 0
    var finalHasThinking = false

    fun count(row: Int, it: MessageItem) {
      when (it) {
        is MessageItem.Tool -> {
          tools++
          if (it.call.state == ToolState.Error || it.call.state == ToolState.Stopped) failedTools++
          rows.add(row)
        }
        is MessageItem.Assistant -> {
          // Errored or empty assistant messages never count toward a fold.
          if (it.error != null) return
          val hasThink = it.reasoning.isNotBlank()
          val hasText = it.text.isNotBlank()
          if (!hasThink && !hasText) return
          // The final reply adds only its thinking and is kept out of rows, so its text stays
          // visible.
          if (row == finalReplyIndex) {
            if (hasThink) finalHasThinking = true
          } else {
            if (hasThink) thinks++ else msgs++
            rows.add(row)
          }
        }
        else -> Unit
      }
    }

    for (k in from until processEnd) count(k, items[k])
    if (rows.isEmpty()) return
    val units = thinks + msgs + tools
    // One tool plus thinking on the final reply gives 2 and folds. One tool alone gives 1 and does
    // not.
    if (units + (if (finalHasThinking) 1 else 0) < FOLD_MIN) return
    // The leader is the earliest row in the fold. That is the final reply only when it comes
    // before every process row.
    val leader = if (finalHasThinking && finalReplyIndex < rows.first()) finalReplyIndex else rows.first()
    val fold = ProcessFold(
      keyOf(items[leader]),
      thinks + (if (finalHasThinking) 1 else 0),
      msgs,
      tools,
      failedTools,
      live,
    )
    for (row in rows) out[row] = ProcessSlot(fold, row == leader, true, false)
    if (finalHasThinking) {
      // The final reply is marked separately from the process rows and shares the same fold.
      out[finalReplyIndex] = ProcessSlot(fold, finalReplyIndex == leader, false, true)
    }
  }

  private fun keyOf(item: MessageItem): String = when (item) {
    is MessageItem.Tool -> item.call.callId
    is MessageItem.Assistant -> item.id
    else -> ""
  }
}
