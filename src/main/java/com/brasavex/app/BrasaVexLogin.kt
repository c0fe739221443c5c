/*
 * Turns a username and password into a published session: it calls http.login and then, under
 * authLock, commits the gw-sid only while no logout is running and sessionEpoch still equals
 * startedIn. A commit sets the owner id, gwsid, saved username, Success and Connecting. Then,
 * outside the lock, it cancels and joins any previous reconnect job before starting a new loop. A
 * gw-sid the gateway accepted but that was not committed is revoked through http.logout. Login
 * failures change loginState only for the epoch that started them.
 */
package com.brasavex.app

import com.brasavex.app.BrasaVex.LoginUi
import com.brasavex.app.model.ConnStateUi
import java.util.concurrent.CancellationException

/* ============================================================
 * 认证编排：登录。
 *
 * 持有 [BrasaVex.authLock] 的发布段把 gw-sid 落到 BrasaVex.gwsid +
 * prefs；sessionEpoch 校验保证过期的登录结果不会被发布。
 * ============================================================ */

/**
 * 登录异步流程：调 HTTP 拿到 gw-sid，在 [BrasaVex.authLock] 内发布，
 * 只在 [startedIn] 仍是当前 sessionEpoch 时改动登录状态。
 */
internal suspend fun BrasaVex.loginFlow(
    username: String,
    password: String,
    startedIn: Long,
    base: String,
) {
    val result = try {
        http.login(username.trim(), password)
    } catch (ce: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of being reported as a network
        // error.
        throw ce
    } catch (e: Exception) {
        // 只对仍是当前 epoch 的失败置 Failure。
        if (sessionEpoch.get() == startedIn) {
            _loginState.value = LoginUi.Failure("网络错误，请检查网络后重试")
        }
        return
    }

    println("[SK] login result ok=${result.ok} status=${result.httpStatus} " +
        "netErr=${result.networkError} hasGwsid=${result.gwsid != null}")
    if (result.ok && result.gwsid != null) {
        val gwsid = result.gwsid
        // These flags are set inside the lock and read after it, so the revoking network call runs
        // outside authLock.
        var committed = false
        var persistenceFailed = false
        authLock.withLock {
            if (!logoutInProgress && sessionEpoch.get() == startedIn) {
                val ownerId = commitLoginOwner(gwsid)
                // A null owner id means the credential could not be persisted, so nothing is
                // published and the gw-sid is revoked below.
                if (ownerId == null) {
                    persistenceFailed = true
                } else {
                    loginOwnerId = ownerId
                    this.gwsid = gwsid
                    // Saving the username is best-effort; its failure does not undo the login.
                    runCatching { prefs.put(KEY_USERNAME, username.trim()) }
                    _loginState.value = LoginUi.Success
                    _connState.value = ConnStateUi.Connecting
                    committed = true
                }
            }
        }
        if (!committed) {
            // 登录已被网关接受却未发布：主动吊销这个 gw-sid。
            runCatching { http.logout(gwsid, base) }
            if (persistenceFailed) {
                _loginState.value = LoginUi.Failure("无法安全保存登录凭证，请检查设备密钥库")
            }
        } else {
            // 在 authLock 外取消并等待原 reconnect job 停摆。
            val oldJob = reconnectJob
            oldJob?.let {
                it.cancel()
                runCatching { rpc.disconnect() }
                it.join()
            }
            // Checked again because join suspended, and a logout or new login may have run
            // meanwhile.
            if (sessionEpoch.get() != startedIn || logoutInProgress) {
                return  // 会话已被注销或换号；不启动重连
            }

            startReconnectLoop()
        }
    } else {
        // 异步失败仅对仍是当前 epoch 的发起方生效。
        if (sessionEpoch.get() == startedIn && !logoutInProgress) {
            _loginState.value = if (result.networkError) {
                LoginUi.Failure("网络错误，请检查网络后重试")
            } else {
                LoginUi.Failure("登录失败，请检查账号密码")
            }
        }
    }
}
