/*
 * Runs one connection attempt's handshake and then waits for that connection to drop, turning RPC
 * phase callbacks into ConnStateUi updates. Phase callbacks enter through onPhase, which records
 * the HTTP code and queues the phase. open() empties the queue, connects, classifies the first
 * decisive phase, and on Open calls host/describe and then initialize with a resolved route. Every
 * failure path sets a state and returns false. awaitDisconnect() reads the same queue, so it is
 * meant to run after a successful open(). fastCloseStreak and streakCredential keep their values
 * across calls.
 */
package com.brasavex.app.connection

import com.brasavex.app.model.ConnStateUi
import com.brasavex.app.protocol.Rpc
import com.brasavex.app.protocol.RpcClient
import com.brasavex.app.protocol.RpcException
import com.brasavex.app.protocol.firstRoute
import com.brasavex.app.protocol.hostDefaultRoute
import com.brasavex.app.protocol.requireHostCwd
import com.brasavex.app.protocol.str
import kotlinx.coroutines.channels.Channel
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * 握手 + phase 等待 + WS 相位归类。
 * 相位信号经 onPhase 以 trySend 入队（不阻塞），由 open() / awaitDisconnect() 消费。
 */
class ConnectionHandshake(
    private val rpc: RpcClient,
    private val wsUrl: () -> String,
    private val credential: () -> String?,
    private val clearCredential: (cookie: String) -> Boolean,
    private val nowMs: () -> Long,
    private val stopping: () -> Boolean,
    private val setHostCwd: (String) -> Unit,
    private val setState: (ConnStateUi) -> Unit,
    private val mark: (String) -> Unit = {},
) {
    /**
     * WS 打开后 1.5s 内即被关闭的连续次数；跨多次 open() 累计，凭据变化时清零。
     */
    private var fastCloseStreak: Int = 0

    /**
     * 最近一次 onPhase 带来的 HTTP 状态码；相位为 Failed 时用于区分 HTTP 拒绝与无码失败。
     */
    @Volatile
    private var lastHttpCode: Int? = null

    /** 快关闭计数所对应的凭据：凭据变化时计数重新起算。 */
    private var streakCredential: String? = null

    /** 相位信号队列（onPhase → 消费方）。 */
    private val phaseSignal = Channel<RpcClient.Phase>(Int.MAX_VALUE)

    /**
     * RpcClient.onPhase 的转发落点：记下 HTTP 状态码，相位入队；trySend 不阻塞。
     */
    fun onPhase(phase: RpcClient.Phase, httpCode: Int?, error: String?) {
        // The code is written before the phase is queued, so when awaitOpenOutcome receives this
        // Failed, lastHttpCode already holds this call's code.
        lastHttpCode = httpCode
        // The channel capacity is Int.MAX_VALUE, so trySend never waits for room and the callback
        // never suspends.
        phaseSignal.trySend(phase)
    }

    /**
     * 建连 + 握手。true = 握手成功；false = 本轮握手失败，状态已落定：
     * 凭据失效 → NeedLogin（清不掉凭据时为 Error）；其余 → Connecting 或 Error。
     */
    suspend fun open(): Boolean {
        val cookie = credential() ?: run {
            setState(ConnStateUi.NeedLogin)
            return false
        }
        // For example, if two fast closes were counted with cookie A and the credential is now
        // cookie B, the streak restarts at 0 instead of tripping at the next fast close.
        if (streakCredential != cookie) {
            streakCredential = cookie
            fastCloseStreak = 0
        }
        // 清空上一轮遗留在队列里的相位信号，免得被当作本轮连接的结果。
        var drained = 0
        // tryReceive does not suspend, so this loop stops at the first empty read.
        while (phaseSignal.tryReceive().isSuccess) drained++
        if (drained > 0) println("[SK] drained $drained stale phase signal(s)")
        val startedAt = nowMs()
        rpc.connect(wsUrl(), cookie)
        when (val outcome = awaitOpenOutcome()) {
            OpenOutcome.Stopped -> return false
            is OpenOutcome.Http -> {
                println("[SK] handshake failed: http ${outcome.code}")
                // 401/403：清凭据回登录页（清不掉则视为连接已替换）；502：未分配工作容器；其余继续重连。
                when (outcome.code) {
                    // When clearCredential returns false, the state is a retryable Error instead
                    // of NeedLogin.
                    401, 403 -> if (clearCredential(cookie)) setState(ConnStateUi.NeedLogin)
                        else setState(ConnStateUi.Error("连接已替换", retryable = true))
                    502 -> setState(ConnStateUi.Error("未分配工作容器，请联系管理员", retryable = false))
                    else -> setState(ConnStateUi.Connecting)
                }
                return false
            }
            OpenOutcome.Failed -> {
                // 无 HTTP 码的失败（如网络不通）：快关闭计数清零，继续重连。
                fastCloseStreak = 0
                setState(ConnStateUi.Connecting); return false
            }
            OpenOutcome.Closed -> {
                println("[SK] handshake failed: ws closed/stopped (${nowMs() - startedAt}ms)")
                // A close 800 ms after start raises the streak by one. A close after 2000 ms
                // resets it to 0, so only back-to-back fast closes add up.
                fastCloseStreak = if (nowMs() - startedAt < 1500) fastCloseStreak + 1 else 0
                // 连续 3 次打开后 1.5s 内即被关闭：视为凭据失效，回登录页。
                if (fastCloseStreak >= 3) {
                    println("[SK] gwsid 连续 $fastCloseStreak 次秒关 → 视为登录失效，回登录页")
                    // The streak is reset before the credential is cleared, so if the same cookie
                    // survives, three more fast closes are needed to trip this again.
                    fastCloseStreak = 0
                    if (clearCredential(cookie)) setState(ConnStateUi.NeedLogin)
                    else setState(ConnStateUi.Error("连接已替换", retryable = true))
                    return false
                }
                setState(ConnStateUi.Connecting); return false
            }
            OpenOutcome.Ok -> Unit
        }
        try {
            // Reaching Open ends any fast-close run, even if the RPC calls below fail.
            fastCloseStreak = 0
            mark("WS 已打开")
            val desc = rpc.call("host/describe", buildJsonObject { })
            val cwd = requireHostCwd(desc)
            setHostCwd(cwd)
            val (provider, modelId) = handshakeRoute(desc)
            println("[SK] describe ok route=$provider/$modelId")
            mark("describe 完成")
            // The initialize call carries the cwd from host/describe, the resolved route and the
            // client's protocol version.
            val initResult = rpc.call("initialize", buildJsonObject {
                put("cwd", cwd)
                put("provider", provider)
                put("model", modelId)
                put("protocolVersion", Rpc.PROTOCOL_VERSION)
            })
            mark("initialize 完成")
            println("[SK] initialize protocolVersion=${initResult.str("protocolVersion")}")
            // 版本握手：不一致则进入 Error 态并断开。
            if (initResult.str("protocolVersion") != Rpc.PROTOCOL_VERSION) {
                println("[SK] handshake rejected: protocolVersion=${initResult.str("protocolVersion")}")
                setState(ConnStateUi.Error("协议版本不匹配", retryable = false))
                // The state is set before disconnecting, so the Error shown comes from this branch
                // and not from a later Closed phase.
                rpc.disconnect()
                return false
            }
            return true
        } catch (e: RpcException) {
            println("[SK] handshake failed code=${e.code}")
            if (e.code == "protocol/missing-cwd") {
                // 无可用 cwd → 原位显示阻断文案并断开，不回登录页、不回连接中。
                setState(ConnStateUi.Error(e.message, retryable = false)); rpc.disconnect()
            } else {
                // Every other RPC error code falls back to Connecting, without calling disconnect
                // here.
                setState(ConnStateUi.Connecting)
            }
            return false
        }
    }

    /**
     * 握手线路决议：host 默认路由 → llm/models 目录首条 → 打包兜底 opencode/Qwen3.8-27B。
     * 目录拉取失败不阻断兜底（只记日志）。
     */
    private suspend fun handshakeRoute(describe: JsonObject): Pair<String, String> {
        // Resolution order is the host's default route, then the first entry of the model catalog,
        // then the built-in Rpc.PROVIDER and Rpc.MODEL.
        hostDefaultRoute(describe)?.let { return it }
        // runCatching turns any failure of this call into a null catalog, so route resolution
        // still reaches the built-in fallback.
        val catalog = runCatching { rpc.call("llm/models", buildJsonObject { }) }
            .onFailure { println("[SK] 目录预取失败: $it") }.getOrNull()
        return firstRoute(catalog) ?: run {
            println("[SK] 网关没报路由，退回打包兜底 opencode/Qwen3.8-27B")
            Rpc.PROVIDER to Rpc.MODEL
        }
    }

    /** 等待 WS 断开：Closed/Failed 皆算；stopping() 为真时直接返回。 */
    suspend fun awaitDisconnect() {
        // stopping() is checked only before each wait. A stop that happens while receive() is
        // suspended takes effect after the next signal arrives.
        while (!stopping()) {
            when (phaseSignal.receive()) {
                // Open and any other phase are ignored here; only Closed or Failed ends the wait.
                RpcClient.Phase.Closed, RpcClient.Phase.Failed -> return
                else -> Unit
            }
        }
    }

    /** 握手期相位归类。 */
    private sealed interface OpenOutcome {
        data object Ok : OpenOutcome
        data class Http(val code: Int) : OpenOutcome
        data object Failed : OpenOutcome
        data object Closed : OpenOutcome
        data object Stopped : OpenOutcome
    }

    /**
     * 等握手期相位：Open → Ok，Closed → Closed，Failed → 有 HTTP 码则 Http 否则 Failed；
     * stopping() 为真时 Stopped。
     */
    private suspend fun awaitOpenOutcome(): OpenOutcome {
        while (!stopping()) {
            // receive() suspends until onPhase queues a phase, and phases other than Open, Closed
            // and Failed are skipped.
            when (phaseSignal.receive()) {
                RpcClient.Phase.Open -> return OpenOutcome.Ok
                RpcClient.Phase.Closed -> return OpenOutcome.Closed
                // For example, Failed after onPhase received httpCode 401 gives Http(401). Failed
                // with a null code gives Failed.
                RpcClient.Phase.Failed -> return lastHttpCode?.let { OpenOutcome.Http(it) } ?: OpenOutcome.Failed
                else -> Unit
            }
        }
        // Stopped is returned only after stopping() is seen as true at the top of the loop.
        return OpenOutcome.Stopped
    }
}
