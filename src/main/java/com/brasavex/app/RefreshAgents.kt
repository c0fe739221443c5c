/*
 * Fetches the child-agent list for one parent session over RPC and stores it with a timestamp.
 * Readiness is checked before the call, and the epoch and readiness are checked again after it, so
 * a stale reply is dropped.
 */
package com.brasavex.app

import com.brasavex.app.protocol.arr
import com.brasavex.app.protocol.bln
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * 拉取父会话 [sid] 的子代理列表，写入 store。请求期间代际变化或失去就绪则丢弃结果；失败只打印异常类名。
 */
internal suspend fun refreshAgents(startedIn: Long, sid: String) {
    if (!BrasaVex.isReady()) return
    runCatching {
        val r = BrasaVex.rpc.call("subagent/list", buildJsonObject { put("parentSessionId", sid) })
        // This return sits inside the inline runCatching block, so it leaves refreshAgents itself
        // and nothing is logged.
        if (BrasaVex.sessionEpoch.get() != startedIn || !BrasaVex.isReady()) return // 请求中撞代际
        // A null result from arr becomes an empty list, so setAgents is still called for sid.
        val arr = arr(r, "entries") ?: emptyList()
        BrasaVex.store.setAgents(sid, arr, BrasaVex.nowMs())
        println("[SK] subagent/list sid=${sid.take(12)} entries=${arr.size} parentAvailable=${bln(r, "parentAvailable")}")
    }.onFailure { println("[SK] subagent/list failed: ${it::class.simpleName}") }
}
