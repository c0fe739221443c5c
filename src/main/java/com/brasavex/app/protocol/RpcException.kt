package com.brasavex.app.protocol

import kotlinx.serialization.json.JsonObject

/** RPC 失败:业务 code / message / details。 */
class RpcException(
    val code: String?,
    override val message: String,
    val details: JsonObject? = null,
) : Exception(message)
