/*
 * Extension helpers on BrasaVex for the stored last-crash record and for the upload error and
 * failed-upload state.
 */
package com.brasavex.app

/** 上次会话的崩溃记录（本地 prefs 读取）。 */
fun BrasaVex.lastCrash(): String? = prefs["sk-last-crash"]

/** 清理上次崩溃记录。 */
fun BrasaVex.clearLastCrash() {
    prefs.remove("sk-last-crash")
}

fun BrasaVex.consumeUploadError() {
    _uploadError.value = ""
}

fun BrasaVex.setUploadError(message: String) {
    _uploadError.value = message
}

/** 从失败上传列表中移除同名项 */
fun BrasaVex.dismissFailedUpload(name: String) {
    // Drops every entry with that name, duplicates included; an unknown name leaves the contents
    // unchanged.
    _uploadFailed.value = _uploadFailed.value.filterNot { it.name == name }
}
