/*
 * Holds one search result row, with flags for a title match and running, plus an update time.
 */
package com.brasavex.app.session

data class SearchRow(
    val sessionId: String,
    val title: String,
    val snippet: String,
    val titleHit: Boolean,
    val running: Boolean,
    val updatedAt: Long,
)
