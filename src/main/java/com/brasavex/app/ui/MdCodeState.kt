package com.brasavex.app.ui

/** State context a code block needs beyond its text: running flag, expanded flag, the collapse
 *  toggle, and [tracker], the per-block line-width cache. */
class MdCodeState(
    val key: String,
    val running: () -> Boolean = { false },
    val expanded: () -> Boolean = { false },
    val toggle: (() -> Unit)? = null,
    val tracker: CodeLineTracker = CodeLineTracker(::codeLineWidth)
)
