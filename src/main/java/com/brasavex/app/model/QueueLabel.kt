/*
 * Turns a queue message into a short one-line label, falling back to an attachment count when it
 * has no text.
 */
package com.brasavex.app.model

import com.brasavex.app.protocol.str
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * 根据一条队列消息的内容提取出简短单行的标签：
 * 文字内容的第一行非空行（trim），如果没有文字，就退化到附件数量。
 */
object QueueLabel {

    fun of(item: JsonObject, max: Int = 40): String {
        val content = item["content"] as? JsonArray
        // Only the first part whose type is "text" is used, and then only its first non-blank
        // line.
        val text = content
            ?.mapNotNull { (it as? JsonObject)?.let { o -> if (str(o, "type") == "text") str(o, "text") else null } }
            ?.firstOrNull()
            ?.lineSequence()
            ?.firstOrNull { it.isNotBlank() }

        val oneLine = text?.trim().orEmpty()
        if (oneLine.isEmpty()) {
            // This counts every content element, text parts included.
            val n = content?.size ?: 0
            return if (n > 0) "（$n 个附件）" else "（空）"
        }
        // A longer line keeps max-1 characters plus "…": with max 40, a 50-character line gives 39
        // characters and the ellipsis.
        return if (oneLine.length <= max) oneLine else oneLine.take(max - 1) + "…"
    }
}
