package com.brasavex.app.ui

import com.brasavex.app.session.SearchRow

/**
 * A row in the search overlay's result list.
 */
sealed interface SearchListRow {
    /** A matched message. */
    data class Hit(val row: SearchRow) : SearchListRow

    /** A caption line together with its kind. */
    data class Note(val text: String, val kind: String) : SearchListRow

    /** A section header with its result count. */
    data class Section(val text: String, val count: Int) : SearchListRow
}
