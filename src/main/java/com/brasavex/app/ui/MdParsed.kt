package com.brasavex.app.ui

/**
 * Parse result. [startLines] is a parallel list holding the 0-based source line where each
 * block of [blocks] begins (same index as [blocks]).
 */
class MdParsed(val blocks: List<MdBlock>, val startLines: List<Int>) {
    companion object {
        /**
         * Both lists are empty, so they stay the same length.
         */
        val EMPTY = MdParsed(emptyList(), emptyList())
    }
}
