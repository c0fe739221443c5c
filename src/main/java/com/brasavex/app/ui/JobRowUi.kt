package com.brasavex.app.ui

import com.brasavex.app.model.ToolState

/** 任务卡头行 UI 数据。 */
internal data class JobRowUi(
    val id: String, val kind: String, val label: String, val sub: String,
    val state: ToolState, val elapsed: String, val elapsedLabel: String
)
