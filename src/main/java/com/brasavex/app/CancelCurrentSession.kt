/*
 * Stops the session's running tools in the local store, then sends session/cancel and ignores any
 * failure.
 */
package com.brasavex.app

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** session/cancel：先在本地收起运行中的工具，再通知服务端取消；失败被忽略。 */
internal suspend fun BrasaVex.cancelCurrentSession(sid: String) {
    store.stopRunningTools(sid)
    runCatching {
        rpc.call("session/cancel", buildJsonObject { put("sessionId", sid) })
    }
}
