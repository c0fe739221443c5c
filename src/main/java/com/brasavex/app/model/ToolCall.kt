/*
 * Holds one tool invocation's arguments, lifecycle state, results and optional card JSON; its
 * display properties are getters that recompute on every read, mostly by delegating to ToolModel.
 */
package com.brasavex.app.model

import com.brasavex.app.protocol.obj
import com.brasavex.app.protocol.str
import kotlinx.serialization.json.JsonObject

/** One tool invocation with its card view model. */
data class ToolCall(
    val callId: String,
    val name: String,
    val argsRaw: String = "",
    val state: ToolState = ToolState.Running,
    val output: String? = null,
    val errorName: String? = null,
    val errorCode: String? = null,
    val exitCode: Int? = null,
    val signal: String? = null,
    val card: JsonObject? = null,
    val callView: JsonObject? = null,
) {
    /**
     * Depends only on name, so copies with a changed state or output keep the same variant.
     */
    val variant: ToolVariant get() = ToolModel.variantOf(name)
    /**
     * These getters pass the whole call, so a change to any field can alter their results.
     */
    val title: String get() = ToolModel.titleOf(this)
    val summary: String get() = ToolModel.summaryOf(this)
    val errorSummary: String? get() = ToolModel.errorSummaryOf(this)
    val command: String? get() = ToolModel.commandOf(this)

    // Prefers the card's view cwd, then the call view's.
    val cardCwd: String?
        get() = card?.obj("view")?.str("cwd") ?: callView?.str("cwd")

    val cardPath: String? get() = ToolModel.pathOf(this)
}
