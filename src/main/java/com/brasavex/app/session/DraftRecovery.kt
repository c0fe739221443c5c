/*
 * Holds one saved draft, tagged with the session, source, owner and epoch.
 */
package com.brasavex.app.session

/** 把执行前本地保存的输入快照归在发送 owner/epoch 名下。 */
data class DraftRecovery(
    val requestId: String,
    val ownerId: String?,
    val epoch: Long,
    val sessionId: String,
    val source: String,
    val text: String,
) {
    companion object { const val SOURCE_SEND = "send"; const val SOURCE_VOICE = "voice" }
}
