package com.brasavex.app.net

/// RpcClient 驱动的 WebSocket 连接：一次 connect 对应一个 listener，回调不阻塞。
interface WsConnection {
    interface Listener {
        fun onOpen()
        fun onText(text: String)
        fun onClosed(code: Int, reason: String)
        /// httpCode：握手被 HTTP 拒绝时的状态码（如 401/403/502），其余为 null。
        fun onFailure(t: Throwable, httpCode: Int?)
    }

    /// 建连；已有连接时先关掉旧的。
    fun connect(url: String, headers: Map<String, String>, listener: Listener)

    /// 发送一帧文本；未连接或发送队列已满时返回 false。
    fun send(text: String): Boolean

    fun close()
}
