package com.brasavex.app.model

/** A file being presented, by path, with an optional description. */
data class PresentedFile(
    val path: String,
    val description: String?,
)
