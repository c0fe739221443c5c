package com.brasavex.app.model

/** One pending question RPC and the questions it carries. */
data class QuestionBatch(
    val rpcId: String,
    val questions: List<QuestionCard>,
)
