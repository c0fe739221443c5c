package com.brasavex.app.net

/// 地址探测结果：ok = 拿到了任意 HTTP 响应；失败时 reason 为失败环节
/// （dns / tls / cleartext / timeout / refused / other），detail 仅用于诊断。
data class ProbeResult(
    val ok: Boolean,
    val reason: String = "",
    val httpStatus: Int = 0,
    val detail: String = "",
)
