package com.brasavex.app.model

/**
 * One chat classification preset: its `id`, display `name`, and a `description` blurb
 * (empty by default).
 */
data class PresetOption(
    val id: String,
    val name: String,
    val description: String = "",
)
