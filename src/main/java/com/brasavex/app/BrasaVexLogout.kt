/*
 * Ends a session in order: it sets NeedLogin, then cancels, disconnects and joins the reconnect
 * job. Next it clears the store, latency, stored gw-sid and owner id, then always resets
 * logoutInProgress before the best-effort gateway logout.
 */
package com.brasavex.app

import com.brasavex.app.BrasaVex.LoginUi
import com.brasavex.app.model.ConnStateUi
import com.brasavex.app.net.PREF_GWSID
import com.brasavex.app.net.PREF_OWNER_ID

/**
 * 登出异步收尾：关闭连接、清空 store 与本地凭证，最后 best-effort 注销网关。
 */
internal suspend fun BrasaVex.logoutFlow(cookie: String?, base: String) {
  try {
    _connState.value = ConnStateUi.NeedLogin
    reconnectJob?.cancel()
    runCatching { rpc.disconnect() }
    // 等原重连任务停摆后再清理状态。
    reconnectJob?.join()
    // Runs only after the join, so the cancelled reconnect job has stopped before state is reset.
    resetStore()
    _latencyMs.value = null
    _loginState.value = LoginUi.Idle

    // 凭证清理失败时把错误暴露给用户，而不是假装已彻底登出。
    val credentialCleared = runCatching {
      prefs.commitAll(
        emptyMap(),
        listOf(PREF_GWSID, PREF_OWNER_ID),
      )
    }.isSuccess
    runCatching { prefs.remove(KEY_USERNAME) }
    if (!credentialCleared) {
      _loginState.value = LoginUi.Failure("无法清除本地登录凭证，请在系统设置中清除应用数据")
    }
  } finally {
    // Reset in finally because loginFlow refuses to commit while this is set.
    logoutInProgress = false
  }
  // Best-effort 网关注销：失败不影响本地清理。
  if (cookie != null) runCatching { http.logout(cookie, base) }
}
