package com.brasavex.app.i18n

/**
 * 运行时 UI 字符串查表。`t(key)` 解析 key 到当前 [AppLang]。
 * `{0}` / `{1}` 占位 — `f(key, a, b)` 在 Kotlin 侧格式化（无平台 printf 依赖）。
 *
 * 中文表 [STRINGS_ZH] 作为通用 fallback，EN 翻译来自 [STRINGS_EN]。
 * 语言可通过 [override] 显式覆写。
 */
object Tr {
    /** 运行时覆写；`null` = 跟随 [LocaleStore]。 */
    internal var override: AppLang? = null

    /** 查表。优先级：
     *  1. 当前语言为 EN：EN 表（命中返）
     *  2. 中文表（作为通用 fallback）
     *  3. 否则返回 key 本身 */
    fun t(key: String): String = t(key, locale())

    internal fun t(key: String, lang: AppLang): String {
        if (lang == AppLang.English) STRINGS_EN[key]?.let { return it }
        STRINGS_ZH[key]?.let { return it }
        return key
    }

    /** `{0}` / `{1}` 替换占位符。 */
    fun f(key: String, vararg args: String): String = f(key, locale(), *args)

    internal fun f(key: String, lang: AppLang, vararg args: String): String {
        var s = t(key, lang)
        args.forEachIndexed { i, a -> s = s.replace("{$i}", a) }
        return s
    }

    fun locale(): AppLang = override ?: LocaleStore.locale()
}
