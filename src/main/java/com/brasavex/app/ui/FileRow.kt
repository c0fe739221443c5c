package com.brasavex.app.ui

/** One row in the workspace file browser — a directory or a file. */
data class FileRow(
    val sessionId: String, val workspaceCwd: String,
    val relativePath: String,   // relative to workspace cwd, "/"-separated
    val extLabel: String,
    val size: Long, val isDir: Boolean,
) {
    /**
     * A path with no '/' is its own name.
     */
    val name: String get() = relativePath.substringAfterLast('/', relativePath)
    /**
     * Sizes of zero or less show no label; larger ones truncate, so 1536 shows "1 KB".
     */
    val sizeLabel: String get() = when {
        size <= 0 -> ""
        size < 1024 -> "$size B"
        size < 1024 * 1024 -> "${size / 1024} KB"
        else -> "${size / (1024 * 1024)} MB"
    }
}
