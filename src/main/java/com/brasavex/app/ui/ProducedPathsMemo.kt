/*
 * Caches, per ToolCall key, the paths a tool produced and the files it presents, and counts hits
 * and misses. clear empties both caches and resets the counts.
 */
package com.brasavex.app.ui

import com.brasavex.app.model.PresentedFile
import com.brasavex.app.model.ToolCall
import com.brasavex.app.model.ToolModel
import com.brasavex.app.model.ToolState

class ProducedPathsMemo {
    private val paths = HashMap<ToolCall, List<String>>()
    private val presented = HashMap<ToolCall, List<PresentedFile>>()
    internal var hits: Int = 0
        private set
    internal var misses: Int = 0
        private set

    /**
     * Only calls in the Ok state are looked up or stored. Any other state is recomputed on every
     * call, and each of those counts as a miss.
     */
    fun pathsFor(tool: ToolCall): List<String> {
        (if (tool.state == ToolState.Ok) paths[tool] else null)?.let {
            hits++
            return it
        }
        misses++
        val computed = producedPathsOfTool(tool)
        if (tool.state == ToolState.Ok) paths[tool] = computed
        return computed
    }

    fun presentedFor(tool: ToolCall): List<PresentedFile> {
        presented[tool]?.let {
            hits++
            return it
        }
        misses++
        val computed = ToolModel.presentedFilesOf(tool)
        presented[tool] = computed
        return computed
    }

    fun clear() {
        paths.clear()
        presented.clear()
        hits = 0
        misses = 0
    }
}
