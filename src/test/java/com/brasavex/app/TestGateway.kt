package com.brasavex.app

import com.brasavex.app.model.ConnStateUi
import com.brasavex.example.AppHost
import com.brasavex.example.Screen
import com.brasavex.stubs.gateway.GatewayStandIn
import java.io.File
import java.nio.file.Files

/** The gateway stand-in on a free loopback port, one per test JVM, with a small workspace. */
object TestGateway {
    val workspace: File by lazy {
        Files.createTempDirectory("ws").toFile().also { File(it, "README.md").writeText("# demo\nhello workspace\n") }
    }
    val skills: File by lazy { Files.createTempDirectory("skills").toFile() }
    val gw: GatewayStandIn by lazy { GatewayStandIn(GatewayStandIn.Settings(workspace = workspace, skills = skills)).start() }

    /** Launches the app pointed at the stand-in through its saved gateway address. */
    fun launch(): Screen {
        AppHost.pointAt(gw.baseUrl)
        return AppHost.launch()
    }

    /** Launches the app and logs in through the login card (unless already logged in). */
    fun launchLoggedIn(user: String = "demo", password: String = "demo123"): Screen = launch().also { it.logIn(user, password) }
}

fun Screen.logIn(user: String = "demo", password: String = "demo123") {
    val listed = lastListed()
    val card = has("登录 / Sign In")
    if (card) {
        type("账号 / Account", user)
        type("密码 / Password", password)
        tap("登录 / Sign In")
    }
    // afterReady's session/list lands after Ready; a chat started before it would drop out of the drawer.
    waitUntil("home screen, connected, sessions listed") {
        !has("登录 / Sign In") && BrasaVex.connState.value is ConnStateUi.Ready && (!card || lastListed() != listed)
    }
}

/** Opens Settings from the drawer footer (the drawer opens once the page shows it is connected). */
internal fun Screen.openSettingsPage(): Screen {
    waitUntil("the drawer") { if (!has("Quit")) delegator.click("ic_menu"); has("Quit") }
    tap("Settings")
    return openedPage()
}

private fun lastListed() = BrasaVex.connLog.value.lastOrNull { "⏱ 列表就绪" in it }
