package com.brasavex.app

import com.brasavex.app.model.ActionParsers
import com.brasavex.app.model.FeedbackCas
import com.brasavex.app.model.FeedbackEntry
import com.brasavex.app.model.FeedbackValue
import com.brasavex.app.model.SessionFeedbackCategory
import com.brasavex.app.protocol.obj
import com.brasavex.app.protocol.str
import com.brasavex.app.protocol.strArr
import com.brasavex.app.session.SessionStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object BrasaVex {
    private var lastErrorDetails: JsonObject? = null

    val store = SessionStore()

    private val _action = MutableStateFlow<ActionUi>(ActionUi.Idle)
    /**
     * Returns an empty string until bindDraftReader installs a reader.
     */
    private var draftBridge: () -> String = { "" }
    private val _actionOwner = MutableStateFlow("")

    fun deleteWorkspace(workspaceId: String) {
        _action.value = ActionUi.Busy
        post("workspace/delete", "workspace/delete",
            buildJsonObject { put("workspaceId", workspaceId) },
            { r ->
                val del = strArr(r, "deletedSessionIds").size
                _action.value = ActionUi.Done(
                    if (del > 0) "已删除工作区（连带 $del 条会话）" else "已删除工作区"
                )
                refreshWorkspaces(); refreshSessions()
            })
    }

    fun moveWorkspace(workspaceId: String, beforeId: String?) {
        post("workspace/insertBefore", "workspace/insertBefore",
            buildJsonObject {
                put("workspaceId", workspaceId)
                // With no beforeId the field is omitted.
                if (beforeId != null) put("beforeWorkspaceId", beforeId)
            },
            { refreshWorkspaces() },
            { _action.value = ActionUi.Failed(it) })
    }

    fun archiveSession(sid: String) {
        _action.value = ActionUi.Busy
        post("workspace/archiveSession", "workspace/archiveSession",
            buildJsonObject { put("sessionId", sid) },
            { r ->
                val archived = strArr(r, "archivedSessionIds")
                // Replace the whole archived set with the server's list rather than adding sid, so
                // local state follows the server.
                store.replaceWorkspaces(store.workspaces.value.copy(
                    archivedSessionIds = archived.toSet(),
                ))
                _action.value = ActionUi.Done("已归档（单向，不能取消）")
            })
    }

    fun removeQueueItem(sid: String, itemId: String) {
        post("session/updateQueue", "session/updateQueue",
            buildJsonObject {
                put("sessionId", sid); put("itemId", itemId)
                put("action", buildJsonObject { put("kind", "remove") })
            },
            { 
                // Drop the item locally only after the server accepts; a queue with no entry is
                // treated as empty.
                val current = store.queues.value[sid] ?: emptyList()
                val next = current.filterNot { str(it, "id") == itemId }
                store.setQueue(sid, next)
            })
    }

    fun putFeedback(sid: String, messageId: String, value: FeedbackValue, retry: Boolean = true) {
        val current = store.feedbackOf(sid, messageId)
        post("messageFeedback/put", "messageFeedback/put", FeedbackCas.putParams(sid, messageId, value, current),
            { r ->
                val item = FeedbackCas.itemOf(r)
                // If the response carries no item, keep the requested value with the previous
                // version, or an empty version when none was known. clearFeedback refuses to
                // delete while the version is empty.
                store.setFeedback(sid, messageId, item ?: FeedbackEntry(value.wire, current?.version ?: ""))
            },
            { msg ->
                // On a conflict, take the server's entry and retry once if it still differs.
                val server = FeedbackCas.applyConflict(lastErrorDetails)
                store.setFeedback(sid, messageId, server)
                // Retry only once: the recursive call passes retry = false, so a second conflict
                // ends in Failed instead of looping.
                if (retry && FeedbackCas.shouldRetry(value, server)) {
                    putFeedback(sid, messageId, value, retry = false)
                } else {
                    _action.value = ActionUi.Failed(msg)
                }
            })
    }

    fun clearFeedback(sid: String, messageId: String) {
        // With no local entry there is nothing to delete.
        val current = store.feedbackOf(sid, messageId) ?: return
        // The delete is conditional on ifVersion, so it cannot be sent without a known version.
        if (current.version.isEmpty()) { _action.value = ActionUi.Failed("还没拿到反馈版本，稍后再试"); return }
        post("messageFeedback/delete", "messageFeedback/delete",
            buildJsonObject { put("sessionId", sid); put("messageId", messageId); put("ifVersion", current.version) },
            { store.setFeedback(sid, messageId, null) },
            { store.setFeedback(sid, messageId, FeedbackCas.applyConflict(lastErrorDetails)) })
    }

    fun recordSessionFeedback(sid: String, text: String, category: SessionFeedbackCategory) {
        val clean = text.trim()
        // Whitespace-only text is rejected, and only the trimmed text is sent.
        if (clean.isEmpty()) { _action.value = ActionUi.Failed("备注不能为空"); return }
        _action.value = ActionUi.Busy
        post("sessionFeedback/record", "sessionFeedback/record",
            buildJsonObject { put("sessionId", sid); put("text", clean); put("category", category.wire) },
            { _action.value = ActionUi.Done("已记录备注") })
    }

    fun refreshModels(sid: String? = null) {
        // An explicit sid wins, then the current session; an empty result selects the global list.
        val sidNow = sid ?: store.currentSession.value ?: ""
        // Without a session, ask for the global model list.
        val method = if (sidNow.isEmpty()) "llm/models" else "session/models"
        post("models", method,
            buildJsonObject { if (sidNow.isNotEmpty()) put("sessionId", sidNow) },
            { r -> store.setModels(ActionParsers.models(r, ActionParsers.current(r))) },
            { _action.value = ActionUi.Failed(it) })
    }

    fun selectModel(sid: String, provider: String, model: String, effort: String? = null) {
        _action.value = ActionUi.Busy
        post("session/selectModel", "session/selectModel",
            buildJsonObject {
                put("sessionId", sid); put("provider", provider); put("model", model)
                // A null or blank effort is left out of the request.
                if (!effort.isNullOrBlank()) put("reasoningEffort", effort)
            },
            { r ->
                val sel = obj(r, "selected")
                // Prefer the selection the server echoes back, and fall back to the requested
                // provider and model.
                store.setModels(store.models.value.copy(
                    currentProvider = sel?.let { str(it, "provider") } ?: provider,
                    currentModel = sel?.let { str(it, "model") } ?: model,
                ))
                _action.value = ActionUi.Done("已切换模型")
            })
    }

    fun refreshPresets() {
        post("agentPreset/list", "agentPreset/list",
            onOk = { store.setPresets(ActionParsers.presets(it)) },
            onErr = { _action.value = ActionUi.Failed(it) })
    }

    fun selectPreset(sid: String, presetId: String) {
        _action.value = ActionUi.Busy
        post("agentPreset/select", "agentPreset/select",
            buildJsonObject { put("sessionId", sid); put("agentPreset", presetId) },
            { _action.value = ActionUi.Done("已切换 preset") })
    }

    fun searchReferences(query: String) {
        // Without a current session no search runs. Both requests share the key "references" and
        // ignore errors.
        val sid = store.currentSession.value?.takeIf { it.isNotEmpty() } ?: return
        post("references", "references/files",
            buildJsonObject { put("sessionId", sid); put("query", query) },
            { store.setRefs(ActionParsers.refFiles(it)) },
            { })
        post("references", "references/sessions",
            buildJsonObject { put("sessionId", sid); put("query", query) },
            { store.setRefs(sessions = ActionParsers.refSessions(it)) },
            { })
    }

    fun clearReferences() {
        store.setRefs(emptyList(), emptyList())
    }

    fun draftHint(): String = draftBridge()
    fun bindDraftReader(reader: () -> String) { draftBridge = reader }

    fun storeFeedbackOf(sid: String, messageId: String): FeedbackEntry? =
        store.feedbackOf(sid, messageId)

    /**
     * Resetting to Idle also clears the owner. When already Idle, neither state changes.
     */
    fun consumeAction() { if (_action.value != ActionUi.Idle) { _action.value = ActionUi.Idle; _actionOwner.value = "" } }

    fun clearSearch() { store.clearSearch() }
}
