/*
 * Counts items that arrived while the view was not following the bottom, and records whether a run
 * was in progress meanwhile. Following the bottom again clears both.
 */
package com.brasavex.app.ui

class NewContentCounter {
    var count: Int = 0
        private set
    var streaming: Boolean = false
        private set
    private var lastItems: Int = -1

    fun update(items: Int, running: Boolean, followBottom: Boolean): Boolean {
        if (followBottom) { count = 0; streaming = false; lastItems = items; return false }
        // After reset, lastItems is -1, so the first update only records a baseline. A shrinking
        // list adds nothing.
        if (lastItems >= 0 && items > lastItems) count += items - lastItems
        if (running) streaming = true
        lastItems = items
        return visible
    }

    val visible: Boolean get() = count > 0 || streaming

    fun reset() { count = 0; streaming = false; lastItems = -1 }
}
