/*
 * Polls every STALL_TICK_MS while a stream is anchored, taking idle time as nowMs minus
 * streamAnchorMs, and reports stalls and recoveries through println and logConn.
 */
package com.brasavex.app

import com.brasavex.app.model.MessageItem
import kotlinx.coroutines.delay

/**
 * 看门狗：流停了只记日志，不切传输。空闲 ≥20s 告警一次，停摆持续时每 20s
 * 复播一次日志；streamAnchorMs 更新后空闲回落到 20s 以下即记为恢复。
 * sid 每 tick 重新读取；锚点被清或流不再运行时退场。
 */
internal suspend fun BrasaVex.streamWatchTask() {
    // warned marks an active stall, and warnedAt holds the idle time at the last stall log.
    var warned = false
    var warnedAt = 0L
    while (true) {
        delay(STALL_TICK_MS)
        val sid = streamAnchorSid ?: run {
            println("[SK] stream watch end sid=${(streamAnchorSid ?: "-").take(8)}")
            return // 锚点被清，看门狗退场
        }
        val log = store.chat.value[sid]
        val last = log?.items?.lastOrNull()
        // A missing chat log counts as not busy.
        val busy = log?.running == true || (last is MessageItem.Assistant && last.running)
        if (!busy) { // 流已不再运行，也退场，不等锚点
            println("[SK] stream watch end sid=${streamAnchorSid?.take(8) ?: "-"}")
            return
        }
        val idle = nowMs() - streamAnchorMs
        if (idle < STALL_WARN_MS) {
            if (warned) { println("[SK] stream resumed sid=${sid.take(8)} idle=${idle / 1000}s"); logConn("↩︎ 流已恢复（空了 ${idle / 1000}s）"); warned = false; warnedAt = 0L }
            continue
        }
        if (!warned) {
            warned = true; warnedAt = idle
            println("[SK] stream STALL sid=${sid.take(8)} idle=${idle / 1000}s last=$streamLastDesc")
            logConn("⚠️ 流停摆 ${idle / 1000}s 无帧（最后：$streamLastDesc）")
        } else if (idle - warnedAt >= STALL_WARN_MS) {
            warnedAt = idle
            println("[SK] stream STALL 持续 sid=${sid.take(8)} idle=${idle / 1000}s") // 复读日志，不切传输
        }
    }
}
