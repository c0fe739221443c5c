package com.brasavex.app.model

/** 搜索命中的一行（行号 + 原文）。 */
data class SearchHit(val lineNumber: Int, val line: String)
