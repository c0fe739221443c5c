/*
 * Holds one search match: its session id and the snippet text.
 */
package com.brasavex.app.session

data class SearchHit(val sessionId: String, val snippet: String)
