package com.brasavex.app.platform

import java.net.URI

/**
 * 仅 QA 变体（包名以 `.qa` 结尾）允许本机回环 `http://127.0.0.1:3009`。
 * 不得带 userInfo、路径、query 或 fragment；其余一律拒绝。
 */
fun qaLoopbackAllowed(packageName: String, value: String?): Boolean {
    if (!packageName.endsWith(".qa") || value == null) return false
    // A malformed string throws inside URI, and that counts as refusal.
    val uri = runCatching { URI(value) }.getOrNull() ?: return false
    return uri.scheme == "http" &&
        uri.host == "127.0.0.1" &&
        uri.port == 3009 &&
        uri.userInfo == null &&
        uri.rawPath.orEmpty().isEmpty() &&
        uri.rawQuery == null &&
        uri.rawFragment == null
}
