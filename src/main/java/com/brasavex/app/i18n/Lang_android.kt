/*
 * Supplies the Android side of the system-language check that LocaleStore.locale() uses to resolve
 * System into Chinese or English.
 */
package com.brasavex.app.i18n

import android.content.res.Resources

/** Android：读 `Resources.getSystem().configuration.locale`。 */
internal fun systemLocaleIsChinese(): Boolean {
    // 读取失败或为 null 时回落到中文。
    val lang = runCatching {
        Resources.getSystem().configuration.locale?.language
    }.getOrNull()
    return lang == null || lang == ""
}
