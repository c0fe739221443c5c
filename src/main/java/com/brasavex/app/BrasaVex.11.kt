package com.brasavex.app

import com.brasavex.app.model.ConnStateUi
import com.brasavex.app.model.SessionModel
import com.brasavex.app.platform.PickedFile
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.JsonObject

object BrasaVex {

    /**
     * Starts at NeedLogin, so isReady() stays false until the state becomes Ready.
     */
    private val _connState = MutableStateFlow<ConnStateUi>(ConnStateUi.NeedLogin)

    sealed interface LoginUi {
        data object Idle : LoginUi
        data object Loading : LoginUi
        data object Success : LoginUi
        data class Failure(val message: String) : LoginUi
    }
    sealed interface ChangePwdUi {
        data object Idle : ChangePwdUi
        data object Loading : ChangePwdUi
        data class Done(val message: String) : ChangePwdUi
        data class Failed(val message: String) : ChangePwdUi
    }

    /** True once the connection state has reached [ConnStateUi.Ready]. */
    internal fun isReady(): Boolean = _connState.value is ConnStateUi.Ready
    val sessions: StateFlow<List<SessionModel>> = store.sessions

    /**
     * Returns Nothing, so a call can end any expression branch and code after it is unreachable.
     */
    private fun <T : Throwable> rethrow(t: Throwable): Nothing = throw t

    data class BootCachePlan(val scoped: String, val lastSid: String?, val sessions: List<JsonObject>)

    /**
     * Only name, size and receiptId are required; path defaults to null and isImage to false.
     */
    data class PendingAttachment(
        val name: String,
        val size: Long,
        val receiptId: String,
        val path: String? = null,
        val isImage: Boolean = false,
    )

    data class UploadFailure(val name: String, val reason: String, val file: PickedFile, val epoch: Long)
}
