/*
 * Runs the connection lifecycle as one suspend loop that publishes progress through _connState. A
 * successful handshake clears cached model routes, marks the connection Ready, runs afterReady and
 * then waits for a disconnect for at most IDLE_WATCHDOG_MS. Each retry pause follows a doubling
 * backoff, and a reconnectWake message can cut it short. The loop exits only when stopping is set,
 * or when a failed handshake leaves NeedLogin or a non-retryable Error.
 */
package com.brasavex.app

import com.brasavex.app.BrasaVex.BACKOFF_CEIL
import com.brasavex.app.BrasaVex.BACKOFF_FLOOR
import com.brasavex.app.BrasaVex.GATEWAY_BASE
import com.brasavex.app.BrasaVex.IDLE_WATCHDOG_MS
import com.brasavex.app.BrasaVex.WS_URL
import com.brasavex.app.BrasaVex._connState
import com.brasavex.app.BrasaVex.afterReady
import com.brasavex.app.BrasaVex.handshake
import com.brasavex.app.BrasaVex.logConn
import com.brasavex.app.BrasaVex.modelRouteOk
import com.brasavex.app.BrasaVex.reconnectWake
import com.brasavex.app.BrasaVex.rpc
import com.brasavex.app.BrasaVex.stopping
import com.brasavex.app.model.ConnStateUi
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 自动重连主循环：连 → 已连 → 等断开(100s 内没断开则强制断开) → 指数退避(1s→30s) → 重连。网络变化可提前唤醒(reconnectWake)。
 * 需要登录或出现不可重试的错误时停止自动重连。
 */
internal suspend fun reconnectLoop() {
    var backoff = BACKOFF_FLOOR
    while (true) {
        if (stopping) break
        _connState.value = ConnStateUi.Connecting
        println("[SK] connecting ws=$WS_URL")
        logConn("连接中…")
        val ok = handshake.open()
        println("[SK] handshake -> $ok")
        logConn(if (ok) "已连接" else "连接失败")
        // 需要登录或不可重试的错误：停止自动重连
        val stuck = _connState.value
        // The failure reason is whatever open() left in _connState, so it must be read here,
        // before the loop writes Connecting again.
        if (!ok && (stuck == ConnStateUi.NeedLogin || (stuck is ConnStateUi.Error && !stuck.retryable))) break
        if (ok) {
            backoff = BACKOFF_FLOOR
            // 重新连上后旧的模型路由一律失效，下一次发送重查
            modelRouteOk.invalidateAll()
            _connState.value = ConnStateUi.Ready(GATEWAY_BASE)
            println("[SK] READY")
            afterReady()
            val disconnected = withTimeoutOrNull(IDLE_WATCHDOG_MS) { handshake.awaitDisconnect() }   // 100s 内没断开视为静默，强制重连
            if (disconnected == null) {
                logConn("连接静默超过 100s，强制重连")
                println("[SK] idle watchdog: force disconnect")
                rpc.disconnect()
            }
            if (stopping) break
            _connState.value = ConnStateUi.Connecting; logConn("连接断开，自动重连")
        }
        // The doubling happens before every wait, even right after a successful session reset
        // backoff to the floor, so the first retry waits twice BACKOFF_FLOOR. Values are in
        // milliseconds, as the /1000 in the log shows.
        backoff = (backoff * 2).coerceAtMost(BACKOFF_CEIL)
        logConn("${backoff / 1000}s 后重试")
        // 退避等待：网络变化信号可提前唤醒
        withTimeoutOrNull(backoff) { reconnectWake.receive() }
    }
}
