/*
 * Runs a session search for q and hands the store either parsed results or a failure, always
 * passing q back with the outcome.
 */
package com.brasavex.app

import com.brasavex.app.protocol.RpcException
import com.brasavex.app.session.SessionSearch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * 搜索 IO：`session/search` → parse，结果交 store.finishSearch；失败或未连接交 store.failSearch。
 */
internal suspend fun BrasaVex.searchSessionsTask(q: String) {
  if (!isReady()) {
    store.failSearch(q, "未连接")
    return
  }
  val r = runCatching { rpc.call("session/search", buildJsonObject { put("query", q) }) }
  r.onSuccess { store.finishSearch(q, SessionSearch.parse(it)) }
  r.onFailure { e ->
    val code = (e as? RpcException)?.code
    println("[SK] session/search failed: ${e::class.simpleName} code=$code")
    // Uses a generic message when the error carries no RPC code.
    store.failSearch(q, code ?: "搜索失败")
  }
}
