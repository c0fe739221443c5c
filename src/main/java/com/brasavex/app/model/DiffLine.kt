package com.brasavex.app.model

/** 一条 diff 行：种类与文本。 */
data class DiffLine(val kind: DiffLineKind, val text: String)
