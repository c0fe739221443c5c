/*
 * Enumerates app languages, each with a settings label key.
 */
package com.brasavex.app.i18n

/** 用户可选语言。`System` 跟随设备。 */
enum class AppLang(val labelKey: String) {
    System("settings.lang.system"),
    Chinese("settings.lang.zh"),
    English("settings.lang.en");

    companion object {
        /**
         * Exact, case-sensitive name match; null or unknown values become System.
         */
        fun of(name: String?): AppLang = entries.firstOrNull { it.name == name } ?: System
    }
}
