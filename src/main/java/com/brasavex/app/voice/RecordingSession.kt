/*
 * Holds stateless rules for a long recording session: it picks a time cap per engine, formats
 * elapsed time as a clock, turns a transcript draft into one pipe-delimited line and back,
 * throttles how often a draft is saved, and decides whether a restored draft may be delivered. A
 * VoiceTranscriptRecord is the shared shape that encode writes, decode rebuilds and
 * recoveryDecision inspects.
 */
package com.brasavex.app.voice

import com.brasavex.app.platform.VoiceRequest

/**
 * 长录音会话的默认规则：时长上限、计时格式、转写草稿的编码/解码、存储节流与恢复判定。
 */
object RecordingSession {
    /** 云端识别单轮时长上限（秒）。 */
    const val CLOUD_MAX_SECONDS: Int = 180

    /** 本地/混合引擎默认不设时间上限。 */
    const val LOCAL_MAX_SECONDS: Int = 0

    /** 转写草稿存储版本；解码时版本不匹配直接丢弃。 */
    const val SCHEMA_VERSION: Int = 2

    /** 草稿存储最小间隔（ms）。 */
    const val STORE_EVERY_MS: Long = 1_000

    /**
     * On-device and hybrid engines get 0, meaning no cap; every other engine string, including an
     * unknown one, gets 180 seconds.
     */
    fun limitSecondsFor(engine: String): Int = when (engine) {
        VoiceRequest.ENGINE_ON_DEVICE,
        VoiceRequest.ENGINE_HYBRID -> LOCAL_MAX_SECONDS
        else -> CLOUD_MAX_SECONDS
    }

    /**
     * 格式化录音时长为 m:ss 或 h:mm:ss。
     *
     * @param ms 毫秒时长；负值按 0 处理。
     * @return 字符串时钟（如 `3:08` 或 `1:05:33`）。
     */
    fun clock(ms: Long): String {
        // Integer division drops the partial second before clamping, so 188_999 ms becomes 188 s,
        // which shows as 3:08; 3_933_000 ms is 3933 s, which is 1 h, 5 m and 33 s, so it shows as
        // 1:05:33.
        val total = (ms / 1000).coerceAtLeast(0)
        val h = total / 3600
        val m = (total % 3600) / 60
        val s = total % 60
        val ss = s.toString().padStart(2, '0')
        // Minutes are zero-padded only when an hour field comes before them.
        return if (h > 0) {
            "$h:${m.toString().padStart(2, '0')}:$ss"
        } else {
            "$m:$ss"
        }
    }

    enum class TranscriptStatus {
        Recording,   // 录音转写中
        Finishing,   // 录音结束，最终结果等待中
        Completed,   // 最终文本可交付
        Failed,      // 录音或最终识别失败
        Discarded    // 已丢弃
    }

    data class VoiceTranscriptRecord(
        val schemaVersion: Int,
        val ownerId: String?,
        val sessionId: String?,
        val recordingId: String,
        val startedAtMs: Long,
        val status: TranscriptStatus,
        val text: String
    )

    /**
     * Null owner and session are written as empty fields, and decode maps them back to null; for
     * example, a record with no owner encodes as "2||s1|r1|1000|Recording|hi".
     */
    fun encode(record: VoiceTranscriptRecord): String {
        val owner = record.ownerId ?: ""
        val session = record.sessionId ?: ""
        return "${record.schemaVersion}|$owner|$session|${record.recordingId}|" +
            "${record.startedAtMs}|${record.status.name}|${record.text}"
    }

    fun decode(raw: String?): VoiceTranscriptRecord? {
        if (raw.isNullOrEmpty()) return null
        // With a limit of 7, any '|' inside the text stays in the last field, so the text is
        // rebuilt intact.
        val parts = raw.split("|", limit = 7)
        if (parts.size < 7) return null
        if (parts[0] != SCHEMA_VERSION.toString()) return null // 版本不兼容一律丢弃
        val recordingId = parts[3]
        if (recordingId.isEmpty()) return null
        val startedAt = parts[4].toLongOrNull() ?: return null
        // The status must match an enum name exactly, including case; otherwise the whole draft is
        // rejected.
        val status = TranscriptStatus.values().firstOrNull { it.name == parts[5] } ?: return null
        val text = parts[6]
        // Drafts with empty text are dropped, which matches shouldPersist never saving empty text.
        if (text.isEmpty()) return null
        return VoiceTranscriptRecord(
            schemaVersion = SCHEMA_VERSION,
            ownerId = parts[1].ifEmpty { null },
            sessionId = parts[2].ifEmpty { null },
            recordingId = recordingId,
            startedAtMs = startedAt,
            status = status,
            text = text
        )
    }

    /**
     * For example, with a last save at 5000, a changed text at 5900 is skipped because only 900 ms
     * have passed, while at 6000 it is saved. A lastSavedAtMs of 0 or less counts as never saved,
     * so it saves at once.
     */
    fun shouldPersist(lastSavedAtMs: Long, nowMs: Long, lastSavedText: String?, currentText: String): Boolean {
        if (currentText.isEmpty()) return false
        if (currentText == lastSavedText) return false // 文本未变化时不重复写入
        if (lastSavedAtMs <= 0) return true
        return nowMs - lastSavedAtMs >= STORE_EVERY_MS
    }

    enum class RecoveryDecision {
        Deliver,
        MoveToLast
    }

    fun recoveryDecision(record: VoiceTranscriptRecord?, currentOwner: String?): RecoveryDecision {
        val owner = record?.ownerId
        // Deliver needs both owners to be non-null and equal; a null record also falls to
        // MoveToLast because its owner reads as null.
        return if (owner == null || currentOwner == null || owner != currentOwner) {
            RecoveryDecision.MoveToLast
        } else {
            RecoveryDecision.Deliver
        }
    }
}
