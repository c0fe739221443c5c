/*
 * Android network setup: four lazily built OkHttp clients, each tuned for one purpose, plus
 * factories for WebSocket, gateway HTTP and preference objects.
 */
package com.brasavex.app.net

import android.content.Context
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

// WebSocket 不设读超时：由 20 s ping 检测断流。
internal val wsClient by lazy {
    OkHttpClient.Builder()
        .pingInterval(20, TimeUnit.SECONDS)
        .connectTimeout(5, TimeUnit.SECONDS)
        .build()
}

// HTTP：显式超时，禁止无界请求。
internal val httpClient by lazy {
    OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()
}

// 登录：不跟随重定向。
internal val loginClient by lazy {
    // A redirect response comes back to the caller as is and is not chased to another host.
    OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()
}

// 可达性探测：5 s 超时、不跟随重定向。
internal val probeClient by lazy {
    // Short limits mean an unreachable address fails within seconds, not after a long wait.
    OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()
}

fun createWsConnection(): WsConnection = OkHttpWs()

/// 每次新建一个网关 HTTP 客户端。
fun createGatewayHttp(): GatewayHttp = OkHttpGateway()

/**
 * Reads SkAndroid.context on each call and wraps the private "brasavex" SharedPreferences in a new
 * AndroidPrefs.
 */
fun createPrefs(): Prefs = AndroidPrefs(
    SkAndroid.context.getSharedPreferences("brasavex", Context.MODE_PRIVATE),
)
