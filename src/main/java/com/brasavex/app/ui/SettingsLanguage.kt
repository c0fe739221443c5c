/*
 * Builds the settings row for choosing the interface language from AppLang.
 */
package com.brasavex.app.ui

import com.brasavex.app.i18n.AppLang
import com.brasavex.app.i18n.LocaleStore
import com.brasavex.app.i18n.Tr
import com.brasavex.app.platform.PageHost
import com.tencent.kuikly.core.base.ViewContainer

/** 界面语言切换行：每种 AppLang 一段，选中后保存并重载页面 */
fun SettingsPage.appLangSegRow(): ViewContainer<*, *>.() -> Unit = segRow("globe", Tr.t("settings.language"),
    options = AppLang.entries.map { l -> Triple(Tr.t(l.labelKey), { LocaleStore.current == l }, {
        // Each option's label comes from its labelKey, and it shows as selected when
        // LocaleStore.current equals it. Picking an option stores it, then reloads the page.
        LocaleStore.set(l); PageHost.reload()
    }) })
