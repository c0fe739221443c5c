/*
 * Builds compare-and-set rating writes and reads entries back from success or conflict replies, so
 * a caller can check with shouldRetry whether the server holds the desired rating. For Up the
 * server must hold positive; a missing entry or a negative rating both mean retry.
 */
package com.brasavex.app.model

import com.brasavex.app.protocol.obj
import com.brasavex.app.protocol.str
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** 反馈评分的 CAS（按版本比较并写入）辅助。 */
object FeedbackCas {
    /** 构造写入参数；`current == null` 时 `ifVersion` 为 JsonNull，否则为当前版本。 */
    fun putParams(sessionId: String, messageId: String, value: FeedbackValue, current: FeedbackEntry?): JsonObject =
        buildJsonObject {
            put("sessionId", sessionId)
            put("messageId", messageId)
            put("rating", value.wire)
            // ifVersion is always sent, as an explicit null when there is no entry, unlike
            // reasoningEffort in EffortPreference, which is left out.
            if (current == null) put("ifVersion", JsonNull) else put("ifVersion", current.version)
        }

    /** 从冲突详情的 `current` 取出服务端当前条目；缺失或为空白时返回 null。 */
    fun conflictEntryOf(details: JsonObject?): FeedbackEntry? {
        val current = details?.obj("current") ?: return null
        // A blank or missing rating or version drops the whole entry to null, so shouldRetry
        // treats it as absent.
        val rating = current.str("rating")?.takeIf { it.isNotBlank() } ?: return null
        val version = current.str("version")?.takeIf { it.isNotBlank() } ?: return null
        return FeedbackEntry(rating, version)
    }

    /** 从成功结果的 `item` 取出条目；缺失或为空白时返回 null。 */
    fun itemOf(result: JsonObject?): FeedbackEntry? {
        // Same rules as conflictEntryOf; a null result makes shouldRetry return true.
        val item = result?.obj("item") ?: return null
        val rating = item.str("rating")?.takeIf { it.isNotBlank() } ?: return null
        val version = item.str("version")?.takeIf { it.isNotBlank() } ?: return null
        return FeedbackEntry(rating, version)
    }

    /** 服务端无条目或评分与期望值不同时需要重试。 */
    fun shouldRetry(desired: FeedbackValue, server: FeedbackEntry?): Boolean =
        server == null || server.rating != desired.wire
}
