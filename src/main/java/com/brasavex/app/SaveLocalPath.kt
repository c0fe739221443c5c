package com.brasavex.app

import com.brasavex.app.platform.FilePreviewPlatform

/** 把上传的字节存进本地缓存，返回本地路径；缓存键带 sessionId 和 receiptId。
 *  委托平台 [FilePreviewPlatform.saveToCache]。 */
internal suspend fun saveLocalPath(name: String, prepared: ByteArray, sessionId: String, receiptId: String): String? =
    FilePreviewPlatform.saveToCache(name, prepared, "upload:$sessionId:$receiptId")
