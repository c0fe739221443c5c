/*
 * Login outcome: a success flag, an optional gwsid, the HTTP status and a network-failure flag.
 */
package com.brasavex.app.net

/**
 * httpStatus stays 0 unless the caller sets it.
 */
data class LoginResult(
    val ok: Boolean,
    val gwsid: String? = null,
    val httpStatus: Int = 0,
    val networkError: Boolean = false,
) {
    /// 自定义 toString：data class 默认会输出全部字段，gwsid 会原样泄进
    /// 日志。只留布尔/状态码，gwsid 永不出现。
    override fun toString(): String =
        "LoginResult(ok=$ok, httpStatus=$httpStatus, networkError=$networkError, hasGwsid=${gwsid != null})"
}
