package com.brasavex.app.model

/**
 * Classification of a process-section block: the [fold] it belongs to, whether it is the
 * fold's [leader] or a [member], and whether it is an [answerThink].
 */
data class ProcessSlot(
    val fold: ProcessFold,
    val leader: Boolean,
    val member: Boolean,
    val answerThink: Boolean,
)
