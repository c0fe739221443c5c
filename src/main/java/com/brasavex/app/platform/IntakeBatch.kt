package com.brasavex.app.platform

/**
 * 一次采集结果：文件列表 [files] 与批注 [note]。
 */
data class IntakeBatch(val files: List<PickedFile>, val note: String)
