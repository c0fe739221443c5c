package com.brasavex.app.ui

import com.brasavex.app.BrasaVex
import com.brasavex.app.model.sizeMb1f
import com.brasavex.app.platform.PickedFile
import com.brasavex.app.session.skillUploadTarget
import com.brasavex.app.sync.skIoDispatcher
import kotlinx.coroutines.withContext

/**
 * 50 MiB is 52,428,800 bytes. It is checked against the declared size, then passed again as the
 * read limit.
 */
private const val SKILL_ZIP_MAX_BYTES = 50 * 1024L * 1024L

internal suspend fun SkillsPage.installSkill(file: PickedFile) {
    try {
        if (file.size > SKILL_ZIP_MAX_BYTES) {
            postToUi { uploadError = "zip 超过 50 MB 上限（声明 ${sizeMb1f(file.size)} MB）" }
            return
        }
        // 读取本体可能慢，放后台线程；base64 编码也算重活。
        val bytes = withContext(skIoDispatcher) { file.read(SKILL_ZIP_MAX_BYTES) { _, _ -> } }
        val b64 = withContext(skIoDispatcher) { b64Encode(bytes) }
        val target =
            skillUploadTarget(targetWorkspace, BrasaVex.hostCwd)
        // 返回 null 表示安装成功，否则为错误信息。
        val err = BrasaVex.uploadSkill(target, b64, overwrite)
        postToUi {
            if (err == null) {
                toast("已安装 ${file.name}")
                closeSheets()
                reload()
            } else {
                uploadError = err
                if (err.contains("conflict", ignoreCase = true)) conflictHint = true
            }
        }
    } catch (e: Exception) {
        // Reading, encoding and upload failures all land here; a null message shows as "-".
        postToUi { uploadError = "读取文件失败：${e.message ?: "-"}" }
    } finally {
        // Runs on every path, including the early size return, so busy = false is always posted.
        postToUi { busy = false }
    }
}
