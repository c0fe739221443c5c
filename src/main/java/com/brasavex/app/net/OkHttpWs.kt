package com.brasavex.app.net

import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/// OkHttp 实现的 [WsConnection]（wsClient：20 s ping，无读超时）。
class OkHttpWs : WsConnection {
    @Volatile
    private var socket: WebSocket? = null

    override fun connect(url: String, headers: Map<String, String>, listener: WsConnection.Listener) {
        close()
        val request = Request.Builder().url(url).apply { headers.forEach { (k, v) -> addHeader(k, v) } }.build()
        socket = wsClient.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) = listener.onOpen()

            override fun onMessage(webSocket: WebSocket, text: String) = listener.onText(text)

            // 对端发起关闭：回一个关闭帧，握手完成后走 onClosed。
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(code, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = listener.onClosed(code, reason)

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) =
                listener.onFailure(t, response?.code)
        })
    }

    override fun send(text: String): Boolean = socket?.send(text) ?: false

    override fun close() {
        val s = socket ?: return
        socket = null
        s.close(1000, null)
    }
}
