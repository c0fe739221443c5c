package com.brasavex.app.model

/**
 * A collapsed run of process blocks of one assistant turn, folded into a single disclosure:
 * counts of folded thinks, messages and tools (and failed tools), keyed by the leader block.
 */
data class ProcessFold(
    val leaderId: String,
    val thinks: Int,
    val messages: Int,
    val tools: Int,
    val failedTools: Int,
    val live: Boolean,
) {
    /** Blocks folded away. */
    val hidden: Int get() = thinks + messages + tools
}
