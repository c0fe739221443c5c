package com.brasavex.app.net

/// 改密结果：errorCode 为服务端 error.code（或 "unauthenticated" / "unavailable" / "http-NNN"）。
data class ChangePasswordResult(
    val ok: Boolean,
    val errorCode: String? = null,
    val httpStatus: Int = 0,
    val networkError: Boolean = false,
)
