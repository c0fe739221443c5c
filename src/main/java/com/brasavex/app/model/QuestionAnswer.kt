package com.brasavex.app.model

/**
 * The answer to one question: the chips `selected` and an optional free-text `custom`.
 */
data class QuestionAnswer(
    val id: String,
    val selected: List<String>,
    val custom: String? = null,
)
