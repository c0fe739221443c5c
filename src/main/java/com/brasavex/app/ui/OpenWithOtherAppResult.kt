package com.brasavex.app.ui

import com.brasavex.app.platform.FilePreviewPlatform

/**
 * "用其他应用打开": mime 由 path 推出, 交系统打开 local 文件, 返回是否成功。
 */
internal fun openWithOtherAppResult(local: String, path: String): Boolean =
    FilePreviewPlatform.openWithSystem(local, mimeOf(path))
