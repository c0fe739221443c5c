/*
 * Matches JSON-RPC requests sent over a WebSocket to their responses by numeric id, and passes
 * messages that carry a method but no id to onNotification. call puts a CompletableDeferred in
 * pending before sending and waits on it with a timeout. The listener's onText takes that deferred
 * out and completes it when a matching response arrives. connect, disconnect and the close and
 * failure callbacks change phase, pending and connectionGeneration under stateLock, fail every
 * outstanding request, and report the new phase. call only proceeds once onOpen has set phase to
 * Open.
 */
package com.brasavex.app.protocol

import com.brasavex.app.net.WsConnection
import com.brasavex.app.sync.SkConcurrentMap
import com.brasavex.app.sync.SkCounter
import com.brasavex.app.sync.SkLock
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * JSON-RPC 双向客户端。状态突变 + 回调触发在 [stateLock] 内原子完成。核心不变量:**回调一律
 * [CompletableDeferred.complete] / [CompletableDeferred.completeExceptionally],绝不阻塞**——等待
 * 留给调用方协程的 [withTimeoutOrNull]。[call] 的 idOverride 可复用预先申请的 id;[nextId] 供编排层
 * 预先申请 id。
 */
class RpcClient(
    private val ws: WsConnection,
    private val onNotification: (method: String, params: JsonObject) -> Unit,
    private val onPhaseChange: (phase: Phase, httpStatus: Int?, error: String?) -> Unit,
    private val requestTimeoutMs: Long = 30_000L,
) {
    /**
     * Phase moves to Connecting on connect, to Open on onOpen, and to Closed or Failed on
     * teardown; call accepts only Open.
     */
    enum class Phase { Idle, Connecting, Open, Closed, Failed }

    /**
     * Keyed by request id, an entry lives from just before send until a response, timeout, send
     * failure or teardown removes it.
     */
    private val pending = SkConcurrentMap<Long, CompletableDeferred<JsonObject>>()
    /**
     * nextId and call share this counter, so ids stay unique across both paths; the first id
     * handed out is 1.
     */
    private val seq = SkCounter(0)
    // 连接代数:防御"幽灵"关闭/失败事件(过期 WebSocket 在新 connect 之后才异步回调)错覆盖当前会话。
    private val connectionGeneration = SkCounter(0)
    private val stateLock = SkLock()

    /**
     * Volatile because call reads phase without stateLock, while every write goes through setPhase
     * inside the lock.
     */
    @Volatile
    private var phase: Phase = Phase.Idle

    val isConnected: Boolean
        get() = phase == Phase.Open

    /** 内部 pending 数量(验收用):RPC 完成/超时/断连后必须归零,防泄漏。 */
    internal val pendingCount: Int
        get() = pending.size

    /**
     * A caller can reserve an id here and pass it to call as idOverride, which lets it know the id
     * before the request is sent.
     */
    fun nextId(): Long = seq.incrementAndGet()

    /** 建立连接(重复调用会先 failAllPending 再起新会话)。 */
    fun connect(url: String, cookie: String) {
        stateLock.run {
            // 先把代数+1 并清掉旧 pending,使所有过期 WebSocket 的后续回调失效。
            val generation = connectionGeneration.incrementAndGet()
            // Requests from the old socket fail now rather than wait for a response that may never
            // come.
            failAllPending("连接已替换")
            setPhase(Phase.Connecting, null, null)
            try {
                ws.connect(url, mapOf("Cookie" to "gwsid=$cookie"), listener(generation))
            } catch (e: Exception) {
                // The failure is reported only if the generation is still the one this connect
                // created.
                if (connectionGeneration.get() == generation) {
                    failAllPending("连接失败")
                    setPhase(Phase.Failed, null, e.message)
                }
            }
        }
    }

    fun disconnect() {
        stateLock.run {
            // 递增代数,使此前任意连接的延迟关闭/失败回调全部失效(不覆盖 Closed)。
            connectionGeneration.incrementAndGet()
            failAllPending("连接已断开")
            setPhase(Phase.Closed, null, null)
        }
        // ws.close runs after the lock is released; a close event it triggers carries an outdated
        // generation and is dropped, so phase stays Closed.
        ws.close()
    }

    suspend fun call(
        method: String,
        params: JsonObject,
        onIdAllocated: ((String) -> Unit)? = null,
        /**
         * 编排层预先 [nextId] 的 id:复用它而非新申请。null → 由本会话顺序分配。
         */
        idOverride: Long? = null,
    ): JsonObject {
        if (phase != Phase.Open) throw RpcException("net/closed", "连接未建立")
        // Example: with seq at 5 and no override, rid is 6; with idOverride 3, rid is 3 and seq
        // does not change.
        val rid = idOverride ?: seq.incrementAndGet()
        onIdAllocated?.invoke(rid.toString())
        val deferred = CompletableDeferred<JsonObject>()
        // The deferred is registered before send, so a response that arrives at once still finds
        // it.
        pending.set(rid, deferred)
        try {
            // 发送前再次确认连接仍为 Open
            if (phase != Phase.Open) throw RpcException("net/closed", "连接未建立")
            val envelope = buildJsonObject {
                put("jsonrpc", "2.0")
                put("id", rid)
                put("method", method)
                put("params", params)
            }.toString()

            val sent = ws.send(envelope)
            if (!sent) throw RpcException("net/send-failed", "发送失败")

            // 等待响应;超时返回 null
            return withTimeoutOrNull(requestTimeoutMs) { deferred.await() }
                ?: throw RpcException("net/timeout", "请求超时")
        } finally {
            // 成功 resolve / 超时 / 发送失败 / 断连,均在此清理,防 pending 泄漏
            pending.removeIfMatch(rid, deferred)
        }
    }

    private fun setPhase(p: Phase, httpStatus: Int?, error: String?) {
        phase = p
        // Every caller holds stateLock, so onPhaseChange runs inside the lock.
        onPhaseChange(p, httpStatus, error)
    }

    // 每条连接固化一份 listener,绑定其连接代数:回调先校验"是否仍为当前代"再处理,过期连接的事件
    // 被静默丢弃(不改 phase、不动 pending、不发通知)。回调绝不阻塞(complete/completeExceptionally)。
    private fun listener(generation: Long) =
        object : WsConnection.Listener {
            override fun onOpen() {
                stateLock.run {
                    if (connectionGeneration.get() != generation) return@run
                    setPhase(Phase.Open, null, null)
                }
            }

            override fun onText(text: String) {
                if (connectionGeneration.get() != generation) return // 过期连接的消息丢弃
                val root =
                    try {
                        Json.parseToJsonElement(text).jsonObject
                    } catch (_: Throwable) {
                        return // 非法 JSON 静默丢弃
                    }

                // Only a numeric id marks a response; a missing or non-numeric id falls through to
                // notification handling.
                val rid = root["id"]?.jsonPrimitive?.longOrNull
                if (rid != null) {
                    // 原子性判定"当前代仍为本代 + id 在 pending",再完成;避免与 disconnect/replace 竞态
                    val deferred =
                        stateLock.withLock {
                            if (connectionGeneration.get() != generation) return@withLock null
                            // The deferred is taken out under the lock, so only one of this path
                            // and failAllPending can claim it.
                            pending.remove(rid)
                        } ?: return // 未知 id / 过期代 → 静默丢弃
                    val result = root["result"]
                    if (result != null) {
                        // A non-object result, such as a number, array or JSON null, resolves to
                        // an empty object.
                        deferred.complete(result as? JsonObject ?: buildJsonObject {})
                    } else {
                        val err = root["error"] as? JsonObject
                        // code 取 data.code(业务码);无则回退 error.code
                        val data = err?.obj("data")
                        // A blank or missing data.code falls back to error.code; if both are
                        // absent, code is null.
                        val code = data?.str("code")?.takeIf { it.isNotBlank() } ?: err?.str("code")
                        val message = err?.str("message") ?: "RPC 错误"
                        deferred.completeExceptionally(RpcException(code, message, data?.obj("details")))
                    }
                    return
                }
                val method = root.str("method") ?: return // notification 必须带 method,否则丢弃
                val params = root["params"] as? JsonObject ?: buildJsonObject {}
                stateLock.run {
                    if (connectionGeneration.get() != generation) return@run
                    onNotification(method, params)
                }
            }

            override fun onClosed(code: Int, reason: String) {
                stateLock.run {
                    if (connectionGeneration.get() != generation) return@run
                    failAllPending("连接关闭")
                    // The WebSocket close code is included in the reported error text.
                    setPhase(Phase.Closed, null, "连接关闭($code)")
                }
            }

            override fun onFailure(t: Throwable, httpCode: Int?) {
                stateLock.run {
                    if (connectionGeneration.get() != generation) return@run
                    failAllPending("连接失败")
                    setPhase(Phase.Failed, httpCode, t.message)
                }
            }
        }

    private fun failAllPending(reason: String) {
        pending.forEach { id, deferred ->
            if (pending.removeIfMatch(id, deferred)) {
                deferred.completeExceptionally(RpcException("net/closed", reason))
            }
        }
    }
}
