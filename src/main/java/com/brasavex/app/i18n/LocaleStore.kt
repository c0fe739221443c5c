package com.brasavex.app.i18n

import com.brasavex.app.net.createPrefs

/**
 * 当前 app 语言状态（单例）。读优先级：
 *   1. 用户在设置页明确选的 ZH / EN（存 prefs `"sk-app-lang"`）；
 *   2. `System`：读设备 locale，中文系统 → 中文，否则英文。
 * 首次解析时读取一次、写时即存。
 */
object LocaleStore {
    private const val KEY = "sk-app-lang"

    @Volatile
    private var inited: Boolean = false
    @Volatile
    var current: AppLang = AppLang.System
        private set

    /** 把用户选择从存储拉回内存。幂等。 */
    private fun ensureInit() {
        if (inited) return
        inited = true
        val raw = runCatching { createPrefs().get(KEY) }.getOrNull()
        current = AppLang.of(raw)
    }

    fun set(lang: AppLang) {
        current = lang
        runCatching { createPrefs().put(KEY, lang.name) }
    }

    /** 解析 `System` 为具体语言 ZH / EN。 */
    fun locale(): AppLang {
        ensureInit()
        return if (current == AppLang.System) {
            if (systemLocaleIsChinese()) AppLang.Chinese else AppLang.English
        } else current
    }
}
