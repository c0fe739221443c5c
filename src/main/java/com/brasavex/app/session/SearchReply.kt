/*
 * Carries search hits plus a flag for more results; EMPTY has neither.
 */
package com.brasavex.app.session

data class SearchReply(val hits: List<SearchHit>, val hasMore: Boolean) {
    companion object {
        val EMPTY = SearchReply(emptyList(), false)
    }
}
