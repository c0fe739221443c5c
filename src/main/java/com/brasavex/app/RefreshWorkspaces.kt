/*
 * Fetches the workspace list over RPC and replaces the store's workspace state with it. A session
 * epoch guards the write, so a reply that arrives after the epoch changed is dropped.
 */
package com.brasavex.app

import com.brasavex.app.model.WorkspaceInfo
import com.brasavex.app.model.WorkspaceState
import com.brasavex.app.protocol.arr
import com.brasavex.app.protocol.str
import com.brasavex.app.protocol.strArr
import com.brasavex.app.protocol.RpcException
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.json.buildJsonObject

/** 拉 workspace/list，结果交 store.replaceWorkspaces。 */
internal suspend fun BrasaVex.refreshWorkspaces(startedIn: Long) {
  if (!isReady()) return
  val r = runCatching {
    rpc.call("workspace/list", buildJsonObject {})
  }
  // Results are stored only if the epoch still equals startedIn, so a reply from an earlier
  // session never overwrites current state.
  if (r.isSuccess && sessionEpoch.get() == startedIn) {
    val obj = r.getOrThrow()
    val items =
      obj.arr("items").orEmpty().mapNotNull { el ->
        val id = el.str("workspaceId")?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
        WorkspaceInfo(
          workspaceId = id,
          title = el.str("title").orEmpty(),
          path = el.str("path").orEmpty(),
          sessionIds = el.strArr("sessionIds"),
        )
      }
    val archived = obj.strArr("archivedSessionIds").toSet()
    store.replaceWorkspaces(WorkspaceState(items = items, archived = archived, error = ""))
    println("[SK] workspace/list items=${items.size} archived=${archived.size}")
  }
  // Cancellation is rethrown rather than recorded. Any other failure keeps the existing items and
  // sets only error, to the RPC code or else the exception's class name.
  r.exceptionOrNull()?.let { e ->
    if (e is CancellationException) throw e
    if (sessionEpoch.get() == startedIn) {
      val code = (e as? RpcException)?.code ?: e::class.simpleName ?: ""
      println("[SK] workspace/list failed code=$code")
      // 失败留旧侧栏但置 error
      store.replaceWorkspaces(store.workspaces.value.copy(error = code))
    }
  }
}
