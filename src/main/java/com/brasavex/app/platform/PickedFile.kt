package com.brasavex.app.platform

/** 选中的附件：元数据 + 读字节的函数。 */
class PickedFile(
    val name: String,
    val size: Long,
    /**
     * 读取字节，过程中回调 onProgress(done, total)。
     */
    val read: (limit: Long, onProgress: (done: Long, total: Long) -> Unit) -> ByteArray,
    val mime: String? = null,
)
