package com.brasavex.app.model

/**
 * One selectable `provider|modelId` pair, with that model's own effort levels and default.
 * `efforts` is the model's supported `(level, label)` list; `defaultEffort` its default level
 * (or null). An empty `efforts` means the model has no effort levels.
 */
data class ModelOption(
    val provider: String,
    val model: String,
    val name: String,
    val efforts: List<Pair<String, String>> = emptyList(),
    val defaultEffort: String? = null,
)
