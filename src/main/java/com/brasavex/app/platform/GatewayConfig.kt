package com.brasavex.app.platform

import com.brasavex.app.BuildConfig
import com.brasavex.app.net.SkAndroid
import java.net.InetAddress
import java.net.URI

/**
 * 构建期默认网关地址（BuildConfig.GATEWAY_BASE，由构建写入；未写入时为空，运行时经设置
 * `sk-gateway-base` 指向网关）。回环地址作默认值时按 [qaLoopbackAllowed] 判定：只有 QA 变体可用。
 */
object GatewayConfig {
    val baseUrl: String
        get() {
            val built = BuildConfig.GATEWAY_BASE
            if (!isLoopback(built)) return built
            return if (qaLoopbackAllowed(SkAndroid.context.packageName, built)) built else ""
        }

    /** 只认字面量 IP 与 localhost，不做 DNS 解析。 */
    private fun isLoopback(base: String): Boolean {
        val host = runCatching { URI(base).host }.getOrNull() ?: return false
        if (host.equals("localhost", ignoreCase = true)) return true
        val literal = host.startsWith("[") || host.all { it.isDigit() || it == '.' }
        return literal && runCatching { InetAddress.getByName(host).isLoopbackAddress }.getOrDefault(false)
    }
}
