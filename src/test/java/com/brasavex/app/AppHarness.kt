package com.brasavex.app

import android.app.Activity
import android.content.Context
import android.os.Looper
import com.brasavex.stubs.gateway.GatewayStandIn
import com.tencent.kuikly.core.render.android.expand.KuiklyRenderViewBaseDelegator
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files
import java.time.Duration

/** Test host: the gateway stand-in on loopback, the app pointed at it through its settings, the screen as text. */
object AppHarness {
    val workspace: File by lazy { Files.createTempDirectory("ws").toFile().also { File(it, "README.md").writeText("# demo\nhello workspace\n") } }
    val gateway: GatewayStandIn by lazy {
        GatewayStandIn(GatewayStandIn.Settings(workspace = workspace, skills = Files.createTempDirectory("skills").toFile())).start()
    }

    fun context(): Context = RuntimeEnvironment.getApplication()

    /** Points the app at the stand-in the way a user does: the saved gateway address. */
    fun pointAtGateway() {
        context().getSharedPreferences("brasavex", Context.MODE_PRIVATE).edit()
            .putString("sk-gateway-base", gateway.baseUrl).commit()
    }

    fun launchMain(): Activity {
        pointAtGateway()
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle(300)
        return a
    }

    fun delegator(a: Activity): KuiklyRenderViewBaseDelegator {
        var c: Class<*>? = a.javaClass
        while (c != null) {
            c.declaredFields.firstOrNull { it.name == "delegator" }?.let { it.isAccessible = true; return it.get(a) as KuiklyRenderViewBaseDelegator }
            c = c.superclass
        }
        error("no delegator")
    }

    /** Runs the main looper for [ms] of app time, letting background threads post back. */
    fun idle(ms: Long) {
        var left = ms
        while (left > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
            left -= 50
        }
    }

    fun screen(a: Activity): String = delegator(a).viewTreeText()

    /** Waits (app time and real time) until [cond] holds, failing with the screen after [seconds]. */
    fun waitUntil(a: Activity, what: String, seconds: Int = 15, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            if (cond()) return
            idle(100)
        }
        fail("timed out waiting for $what; screen:\n" + screen(a))
    }

    fun waitText(a: Activity, text: String, seconds: Int = 15) = waitUntil(a, "\"$text\"", seconds) { screen(a).contains(text) }
}
