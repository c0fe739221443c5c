/*
 * Performs the gateway HTTP calls (login, logout, password change, file download into a local
 * cache, and reachability probing), each as a blocking OkHttp execute on Dispatchers.IO. Login
 * yields a gwsid session value taken from Set-Cookie, which the other calls send back as a Cookie
 * header. Logout and probe use a caller-supplied base URL, while the rest use
 * BrasaVex.GATEWAY_BASE. Failures become result objects rather than exceptions, except that
 * changePassword and downloadFile rethrow CancellationException so coroutine cancellation still
 * propagates.
 */
package com.brasavex.app.net

import android.util.Log
import com.brasavex.app.BrasaVex
import com.brasavex.app.platform.CacheFiles
import java.net.ConnectException
import java.net.ProtocolException
import java.net.SocketTimeoutException
import java.net.URLEncoder
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

// ---- OkHttp 实现的 Gateway（登录/登出 + 文件 + 探测 + 改密）----

internal class OkHttpGateway : GatewayHttp {

    override suspend fun login(username: String, password: String): LoginResult =
        withContext(Dispatchers.IO) {
            try {
                val body = FormBody.Builder()
                    .add("username", username)
                    .add("password", password)
                    .build()
                val request = Request.Builder()
                    .url("${BrasaVex.GATEWAY_BASE}/login")
                    .post(body)
                    .build()
                loginClient.newCall(request).execute().use { response ->
                    val setCookie = response.header("Set-Cookie").orEmpty()
                    // Success depends only on a non-blank gwsid in Set-Cookie, never on the status
                    // code, and OkHttp's header returns just the last Set-Cookie value. For
                    // example, "gwsid=abc; Path=/" yields "abc", while a header without "gwsid="
                    // gives "" from the default, which takeIf turns into null, so ok is false even
                    // on a 200.
                    val gwsid = setCookie.substringAfter("gwsid=", "")
                        .substringBefore(";")
                        .takeIf { it.isNotBlank() }
                    // 只透出“是否登录成功 + 状态码”，不回显响应体。
                    LoginResult(
                        ok = gwsid != null,
                        gwsid = gwsid,
                        httpStatus = response.code,
                    )
                }
            } catch (e: Exception) {
                // 只记异常类型，不打印 URL/请求/响应内容。
                Log.e("SK-Net", "login failed: ${e.javaClass.simpleName}")
                // networkError marks a thrown exception, as opposed to a response that simply
                // carried no session; httpStatus stays at its default here.
                LoginResult(ok = false, networkError = true)
            }
        }

    /**
     * Best-effort logout: runCatching swallows every failure, so callers never learn whether the
     * gateway dropped the session.
     */
    override suspend fun logout(gwsid: String, base: String) {
        withContext(Dispatchers.IO) {
            runCatching {
                val request = Request.Builder()
                    .url("$base/logout")
                    .addHeader("Cookie", "gwsid=$gwsid")
                    .post(FormBody.Builder().build())
                    .build()
                // Closing without reading the body is enough to release the connection, because
                // nothing from the response is used.
                httpClient.newCall(request).execute().close()
            }
            // best-effort：失败无妨。
        }
    }

    override suspend fun changePassword(
        gwsid: String,
        oldPassword: String,
        newPassword: String,
    ): ChangePasswordResult = withContext(Dispatchers.IO) {
        try {
            // Building through the JSON builder rather than a string template means quotes or
            // backslashes inside passwords are escaped correctly.
            val body = buildJsonObject {
                put("oldPassword", oldPassword)
                put("newPassword", newPassword)
            }.toString()
            val request = Request.Builder()
                .url("${BrasaVex.GATEWAY_BASE}/api/account/password")
                .addHeader("Cookie", "gwsid=$gwsid")
                .addHeader("accept", "application/json")
                .post(body.toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()
            httpClient.newCall(request).execute().use { resp ->
                val status = resp.code
                // Branches are checked in order: any 2xx counts as success, 401 maps to
                // "unauthenticated" without reading the body, and everything else tries the error
                // body. For example, a 400 with {"error":{"code":"weak-password"}} gives
                // "weak-password", while a 500 with a non-JSON body falls back to "http-500".
                when {
                    // 204 或其他 2xx：改密成功。
                    status == 204 || status in 200..299 ->
                        ChangePasswordResult(ok = true, httpStatus = status)
                    status == 401 -> ChangePasswordResult(
                        ok = false, errorCode = "unauthenticated", httpStatus = status,
                    )
                    else -> {
                        // 错误体 {error:{code}}；只取 code。
                        val errCode = runCatching {
                            // The read and parse are inside runCatching, so an unreadable, empty
                            // or non-JSON body yields null instead of throwing.
                            val raw = resp.body?.string().orEmpty()
                            Json.parseToJsonElement(raw).jsonObject["error"]
                                ?.jsonObject?.get("code")?.jsonPrimitive?.contentOrNull
                        }.getOrNull()
                        ChangePasswordResult(
                            ok = false,
                            errorCode = errCode ?: "http-$status",
                            httpStatus = status,
                        )
                    }
                }
            }
        } catch (e: CancellationException) { throw e }
        catch (e: Exception) {
            // 只记异常类型，不打印密码。
            Log.e("SK-Net", "changePassword failed: ${e.javaClass.simpleName}")
            // Any transport exception collapses to the fixed code "unavailable".
            ChangePasswordResult(ok = false, errorCode = "unavailable", networkError = true)
        }
    }

    override suspend fun downloadFile(
        gwsid: String,
        ticket: String,
        name: String,
        cacheKey: String,
        cancellation: Job?,
    ): FileDownloadResult = withContext(Dispatchers.IO) {
        // Captures the withContext coroutine's context so the nested check below tests this
        // download's own coroutine.
        val taskContext = currentCoroutineContext()

        // 协程被取消或外部取消信号已结束时中止下载。
        fun ensureDownloadActive() {
            taskContext.ensureActive()
            // The external Job counts as a stop signal once it is no longer active, whether it was
            // cancelled or completed.
            if (cancellation?.isActive == false) throw CancellationException("预览已取消")
        }

        try {
            ensureDownloadActive()
            // Encoding keeps characters such as & or = in the ticket from splitting the query
            // string.
            val encodedTicket = URLEncoder.encode(ticket, "UTF-8")
            val request = Request.Builder()
                .url("${BrasaVex.GATEWAY_BASE}/files?ticket=$encodedTicket")
                .addHeader("Cookie", "gwsid=$gwsid")
                .get()
                .build()
            val call = httpClient.newCall(request)
            // When the external Job completes, the handler cancels the OkHttp call, which makes a
            // blocking execute or body read fail with an IOException; that exception is turned
            // back into cancellation at the generic catch below.
            val cancellationHook = cancellation?.invokeOnCompletion { call.cancel() }
            try {
                ensureDownloadActive()
                call.execute().use { resp ->
                    if (!resp.isSuccessful) {
                        return@withContext FileDownloadResult(
                            error = "下载失败（HTTP ${resp.code}）",
                        )
                    }
                    // A missing body is reported as an error instead of writing an empty cache
                    // file.
                    val body = resp.body ?: return@withContext FileDownloadResult(error = "下载内容为空")
                    // 上限 64 MB
                    if (body.contentLength() > 67_108_864L) {
                        return@withContext FileDownloadResult(
                            error = "文件超过 64 MB，暂不支持预览",
                        )
                    }
                    // onBytesRead rechecks cancellation while the stream is being copied, so a
                    // cancelled preview stops mid-transfer instead of finishing the download.
                    body.byteStream().use { input ->
                        val result = CacheFiles.writeStream(
                            name = name,
                            cacheKey = cacheKey,
                            input = input,
                            maxBytes = 67_108_864L,
                            onBytesRead = { ensureDownloadActive() },
                        )
                        // Rechecking after the write keeps a cancellation that lands at the very
                        // end from being reported as a saved file.
                        ensureDownloadActive()
                        when (result) {
                            is CacheFiles.WriteResult.Saved -> {
                                FileDownloadResult(
                                    path = result.path,
                                )
                            }
                            CacheFiles.WriteResult.TooLarge -> {
                                FileDownloadResult(
                                    error = "文件超过 64 MB，暂不支持预览",
                                )
                            }
                            CacheFiles.WriteResult.Failed -> {
                                FileDownloadResult(
                                    error = "写入缓存失败",
                                )
                            }
                        }
                    }
                }
            } finally {
                // Disposing the handler stops a long-lived Job from keeping this call referenced
                // or cancelling it after it has finished.
                cancellationHook?.dispose()
            }
        } catch (e: CancellationException) {
            // Rethrown so structured cancellation reaches the caller instead of becoming an error
            // result.
            throw e
        } catch (e: Exception) {
            // An IOException caused by the cancel hook arrives here as an ordinary exception;
            // checking the external Job converts it back into cancellation.
            if (cancellation?.isActive == false) throw CancellationException("预览已取消")
            // 只记异常类型，不打印路径与内容。
            Log.e("SK-Net", "downloadFile failed: ${e.javaClass.simpleName}")
            FileDownloadResult(error = "下载失败")
        }
    }

    /**
     * Any HTTP response, even a 404 or 500, counts as reachable; only connection-level exceptions
     * produce ok = false.
     */
    override suspend fun probe(base: String): ProbeResult = withContext(Dispatchers.IO) {
        try {
            // 取登录页做连通验证（GET /login）。
            val request = Request.Builder().url("$base/login").get().build()
            probeClient.newCall(request).execute().use { ProbeResult(ok = true, httpStatus = it.code) }
        } catch (e: Exception) {
            // Maps the exception class to the stage that failed; for example, an unresolvable host
            // gives "dns", and any unlisted exception type gives "other".
            val failedStep = when (e) {
                is UnknownHostException -> "dns"          // DNS
                is SSLException -> "tls"                  // TLS 握手
                is ProtocolException -> "cleartext"       // 明文/协议
                is SocketTimeoutException -> "timeout"    // 超时
                is ConnectException -> "refused"          // 连接被拒
                else -> "other"
            }
            // 只打 base、枚举 step 与异常类型。
            Log.e("SK-Net", "probe $base -> $failedStep: ${e.javaClass.simpleName}")
            // detail includes the exception message, which is returned to the caller but never
            // written to the log.
            ProbeResult(
                ok = false,
                reason = failedStep,
                // detail：异常类型 + message，仅用于诊断。
                detail = "${e.javaClass.simpleName}: ${e.message.orEmpty()}",
            )
        }
    }
}
