/*
 * Fixed protocol constants: model id, provider id and protocol version.
 */
package com.brasavex.app.protocol

object Rpc {
    const val MODEL = "Qwen3.8-27B"
    const val PROVIDER = "opencode"
    const val PROTOCOL_VERSION = "0.3.0"
}
