/*
 * Holds a download's outcome: an optional path and an error string.
 */
package com.brasavex.app.net

data class FileDownloadResult(
    val path: String? = null,
    val error: String = "",
)
