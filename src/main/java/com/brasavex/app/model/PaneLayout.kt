package com.brasavex.app.model

/** Screen layout: a single pane or two panes side by side. */
enum class PaneLayout {
    /**
     * With exactly two values, an exhaustive `when` needs only these cases.
     */
    SINGLE,
    TWO_PANE,
}
