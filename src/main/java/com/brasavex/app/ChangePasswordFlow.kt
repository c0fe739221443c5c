/*
 * Sends the password change request, then applies the result inside verified(op) blocks tied to
 * the account operation. A failed result only updates the change-password dialog. A success wipes
 * the local identity, caches, latency and stored credentials, and moves the connection to
 * NeedLogin. A null or false result from verified is logged as the account having switched.
 */
package com.brasavex.app

import com.brasavex.app.BrasaVex.ChangePwdUi
import com.brasavex.app.BrasaVex.LoginUi
import com.brasavex.app.model.ConnStateUi
import com.brasavex.app.net.ChangePasswordResult
import com.brasavex.app.net.PREF_GWSID
import com.brasavex.app.net.PREF_OWNER_ID
import com.brasavex.app.session.HistoryCache
import com.brasavex.app.session.SessionListCache
import com.brasavex.app.session.changePasswordMessage

/** 修改口令：失败时在弹框里显示错误；成功且账号未切换时清空本地身份、缓存与已存凭证，转入需登录状态，
 *  并提示所有设备（含本机）都需用新口令重新登录。凭证清除失败时提示用户清除应用数据后重登。 */
internal suspend fun BrasaVex.changePasswordFlow(op: AccountOperation, cookie: String, oldPassword: String, newPassword: String) {
    val r = runCatching { http.changePassword(cookie, oldPassword, newPassword) }
        .getOrElse { ChangePasswordResult(false, "unavailable", 0, true) }
    println("[SK] changePassword ok=${r.ok} code=${r.errorCode ?: "-"} http=${r.httpStatus}")
    if (!r.ok) {
        verified(op) { _changePwd.value = ChangePwdUi.Failed(changePasswordMessage(r)); true }
        return
    }
    val done: Boolean? = verified(op) {
        gwsid = null
        resetStore()
        runCatching { HistoryCache.clear() }
        runCatching { SessionListCache.clear() }
        _latencyMs.value = null
        _connState.value = ConnStateUi.NeedLogin

        // Whether clearing succeeded rests only on whether committing an empty map while removing
        // the gwsid and owner-id keys throws. That outcome picks which login failure text is
        // shown.
        val credentialCleared = runCatching { prefs.commitAll(emptyMap(), listOf(PREF_GWSID, PREF_OWNER_ID)) }.isSuccess
        runCatching { prefs.remove(KEY_USERNAME) }
        _loginState.value = if (credentialCleared) {
            LoginUi.Failure("口令已修改，请用新口令重新登录")
        } else {
            LoginUi.Failure("口令已修改，但本地凭证清除失败：请在系统设置里清除应用数据后重登")
        }
        true
    }
    // The Done message is set only when the verified block actually ran and returned true.
    if (done == true) _changePwd.value = ChangePwdUi.Done("口令已修改：所有设备（含本机）都需要用新口令重新登录")
    else println("[SK] changePassword 204 跳过本地处理：账号已切换（请求属代次 ${op.epoch}）")
}
