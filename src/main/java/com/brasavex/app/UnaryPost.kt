package com.brasavex.app

import com.brasavex.app.protocol.RpcException
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject

/**
 * 一元 RPC 投递统一入口：在 scope 内发起调用，成功执行 [onOk]，失败执行 [onErr]。
 * 调用期间 `sessionEpoch` 变化时，两个回调都静默丢弃。
 *
 *   · [tag]    日志 TAG（`[SK] $tag failed`）
 *   · [method] RPC 方法名
 *   · [params] JSON-RPC params（默认空 object）
 *   · [onOk]   成功回调
 *   · [onErr]  失败回调，默认把 [errorText] 置 `_action=Failed`
 */
fun BrasaVex.post(
    tag: String,
    method: String,
    params: JsonObject = buildJsonObject {},
    onOk: (JsonObject) -> Unit = {},
    onErr: (String) -> Unit = { _action.value = ActionUi.Failed(it) },
) {
    // 发起时的会话纪元快照；返回时纪元已变则丢弃结果
    val startedIn = sessionEpoch.get()
    // The epoch is read before launch, so a session change before the coroutine runs also discards
    // the result.
    scope.launch {
        // 未就绪时直接报"未连接"，不发起调用
        if (!isReady()) {
            // This path skips the epoch check, so onErr runs even after a session change.
            onErr("未连接")
            return@launch
        }
        // runCatching also catches CancellationException, so a cancelled call reaches onFailure
        // while the epoch is unchanged.
        runCatching { rpc.call(method, params) }
            .onSuccess { if (sessionEpoch.get() == startedIn) onOk(it) }
            .onFailure { e ->
                if (sessionEpoch.get() != startedIn) return@onFailure
                // code 取自 RpcException（非 RpcException 留空→errorText 兜底）；日志以"[SK]"为前缀
                val code = (e as? RpcException)?.code ?: ""
                // Each failure in the current epoch overwrites this; a failure that is not an
                // RpcException sets it to null.
                lastErrorDetails = (e as? RpcException)?.details
                println("[SK] $tag failed code=$code details=$lastErrorDetails")
                onErr(errorText(code, e))
            }
    }
}

/** RPC code → 中文操作文案。
 *  未识别 code 返回原文；无 code 时取异常消息前 60 字，再兜底"操作失败"。 */
fun errorText(code: String, e: Throwable): String = when (code) {
    "session-not-found" -> "会话不在了（可能已在别处删除）"
    "session-not-attached" -> "会话不在本进程（冷会话），先打开它再试"
    "title-invalid" -> "标题不合法"
    "agent-busy" -> "会话正忙，稍后再试"
    "question-not-pending" -> "问题已经答过了"
    "session-title-unavailable" -> "这个部署不支持改标题"
    "fork-unavailable" -> "这个部署不支持分支"
    "feedback-unavailable" -> "这个部署没开反馈"
    "agent-preset-not-found" -> "没有这个 preset"
    "agent-preset-locked" -> "会话已经开跑，不能再换 preset"
    "method-not-found" -> "网关不支持这个方法（版本较旧）"
    "note-blank" -> "备注不能为空"
    "note-too-large" -> "备注太长了"
    "target-not-found" -> "这条消息不在了"
    "session-search-unavailable" -> "这个部署没开搜索"
    "workspace-name-conflict" -> "已有同名工作区"
    "workspace-invalid-path" -> "这个目录不能作为工作区"
    "workspace-not-found" -> "工作区不在了"
    "workspace-move-invalid" -> "这条会话不在该工作区的成员表里（成员资格由 cwd 决定，不能搬）"
    "not-loopback" -> "这个能力只对本机开放（网关侧限制）"
    else -> code.ifEmpty { e.message?.take(60) ?: "操作失败" }
}
