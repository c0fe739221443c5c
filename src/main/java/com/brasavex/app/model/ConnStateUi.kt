/*
 * Four connection states; only Ready and Error carry data.
 */
package com.brasavex.app.model

/** 连接状态。 */
sealed interface ConnStateUi {
    data object NeedLogin : ConnStateUi
    data object Connecting : ConnStateUi
    data class Ready(val host: String) : ConnStateUi
    data class Error(val reason: String, val retryable: Boolean) : ConnStateUi
}
