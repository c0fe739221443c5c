/*
 * Contract for the gateway HTTP calls made around sign-in; createGatewayHttp builds a new
 * OkHttpGateway each time one is needed.
 */
package com.brasavex.app.net

import kotlinx.coroutines.Job

/// 预认证流程（登录、地址探测与切换）使用的网关 HTTP 接口。
interface GatewayHttp {
    suspend fun probe(base: String): ProbeResult
    suspend fun login(username: String, password: String): LoginResult
    /**
     * Takes the gwsid from a successful login along with both passwords.
     */
    suspend fun changePassword(gwsid: String, oldPassword: String, newPassword: String): ChangePasswordResult
    /**
     * The optional Job lets a caller cancel a download already in progress.
     */
    suspend fun downloadFile(
        gwsid: String,
        ticket: String,
        name: String,
        cacheKey: String,
        cancellation: Job? = null,
    ): FileDownloadResult
    /// 使某 gwsid 在指定网关上失效。
    suspend fun logout(gwsid: String, base: String)

}
