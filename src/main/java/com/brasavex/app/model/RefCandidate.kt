package com.brasavex.app.model

/** 一个候选条目。 */
data class RefCandidate(
    val id: String,
    val label: String,
    val sub: String = "",
    /** 选中后插入到草稿里的 token。 */
    val mention: String = "",
)
