/*
 * Copies a projected message's content into an existing row's observable fields, picking which
 * fields to set from the message's variant.
 */
@file:JvmName("ChatRowKt")

package com.brasavex.app.ui

import com.brasavex.app.model.MessageItem
import com.brasavex.app.model.SystemLevel
import com.brasavex.app.model.ToolModel

/** Copy a projected row's content into this row. */
fun ChatRow.fillFrom(item: MessageItem) {
    when (item) {
        is MessageItem.User -> {
            text = item.text; attachments = item.attachments; time = item.time
        }
        is MessageItem.Assistant -> {
            text = item.text; reasoning = item.reasoning; running = item.running
            // A null error is stored as an empty string, since the row's field is non-null.
            error = item.error.orEmpty(); time = item.time; turnMs = item.turnMs
            // Reparses the same text into the row's markdown slots; empty text resets the parser
            // and removes every slot.
            syncMarkdown(item.text)
        }
        is MessageItem.Tool -> { tool = item.call; toolArgsLine = ToolModel.argsLineOf(item.call) }
        is MessageItem.Injected -> {
            text = item.text; badge = item.badge; label = item.label
            sourceLabel = item.sourceLabel; pending = item.pending
        }
        is MessageItem.System -> {
            // Any level other than Info sets this false.
            text = item.text; systemInfo = item.level == SystemLevel.Info
        }
    }
}
