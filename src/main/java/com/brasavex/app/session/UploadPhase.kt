package com.brasavex.app.session

/** Per-file upload phase with its display label. */
enum class UploadPhase(val label: String) { Queued("等待中"), Reading("读取中"), Compressing("压缩中"), Uploading("上传中") }
