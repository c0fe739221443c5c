/*
 * Registers routes for the Settings page and three sub-pages under the SettingsPageKt JVM class
 * name.
 */
@file:JvmName("SettingsPageKt")

package com.brasavex.app.ui

import com.tencent.kuikly.core.manager.BridgeManager

/**
 * Kept at file level, so it lasts for the whole process.
 */
private var extraPagesRegistered = false

/**
 * Settings 及其子页的路由注册，只注册一次。
 */
fun registerExtraPages() {
    // Any call after the first returns here, so each router is registered only once.
    if (extraPagesRegistered) return
    extraPagesRegistered = true
    BridgeManager.registerPageRouter("Settings") { SettingsPage() }
    BridgeManager.registerPageRouter("Password") { PasswordPage() }
    BridgeManager.registerPageRouter("Gateway") { GatewayPage() }
    BridgeManager.registerPageRouter("Skills") { SkillsPage() }
}
