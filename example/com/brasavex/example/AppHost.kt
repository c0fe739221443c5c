// The start example's host: does Android's part for the app under Robolectric — launches the
// app's activities, runs the main looper, shows the Kuikly stand-in's tree as text and delivers a
// user's input (tap, long-press, typing, back, foreground, links, picked files, microphone audio).
// It holds no logic of the app: everything on screen is computed by the app's own classes.
package com.brasavex.example

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.AudioRecord
import android.os.Build
import android.os.Looper
import android.os.SystemClock
import com.brasavex.app.MainActivity
import com.brasavex.app.PageActivity
import com.tencent.kuikly.core.render.android.expand.KuiklyRenderViewBaseDelegator
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

object AppHost {
    /** Saves the gateway address in the app's settings, as the Gateway page would. */
    fun pointAt(gatewayBase: String) {
        context().getSharedPreferences("brasavex", Context.MODE_PRIVATE).edit()
            .putString("sk-gateway-base", gatewayBase).commit()
    }

    fun context(): Context = RuntimeEnvironment.getApplication()

    /** Starts the launcher activity (optionally with an Intent such as a VIEW link or a SEND share) on an arm64-v8a phone with a microphone. */
    fun launch(intent: Intent? = null): Screen {
        ReflectionHelpers.setStaticField(Build::class.java, "SUPPORTED_ABIS", arrayOf("arm64-v8a"))
        MicSource.install()
        val c = if (intent == null) Robolectric.buildActivity(MainActivity::class.java)
        else Robolectric.buildActivity(MainActivity::class.java, intent.setClass(context(), MainActivity::class.java))
        return Screen(c.setup()).also { idle(300) }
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
}

/** The microphone: a 440 Hz tone at speaking level, or silence, delivered as the app's clock (moved on by [AppHost.idle]) passes. */
object MicSource : ShadowAudioRecord.AudioRecordSource {
    @Volatile var loud = true
    private var phase = 0
    private var due = 0L
    override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
        val n = minOf(sizeInShorts, 1600)
        due = maxOf(due, SystemClock.uptimeMillis()) + n / 16L
        while (SystemClock.uptimeMillis() < due) Thread.sleep(2)
        for (i in 0 until n) audioData[offsetInShorts + i] = if (loud) (8000 * Math.sin(2 * Math.PI * 440 * phase++ / 16000.0)).toInt().toShort() else 0
        return n
    }
    fun install() = ShadowAudioRecord.setSourceProvider { _: AudioRecord -> this }
}

/** One activity on screen. */
class Screen(val controller: ActivityController<out Activity>) {
    val activity: Activity get() = controller.get()

    val delegator: KuiklyRenderViewBaseDelegator
        get() {
            var c: Class<*>? = activity.javaClass
            while (c != null) {
                c.declaredFields.firstOrNull { it.name == "delegator" }?.let { it.isAccessible = true; return it.get(activity) as KuiklyRenderViewBaseDelegator }
                c = c.superclass
            }
            error("no Kuikly host in ${activity.javaClass.simpleName}")
        }

    fun text(): String = delegator.viewTreeText()
    fun has(t: String): Boolean = text().contains(t)

    fun tap(t: String, exact: Boolean = false) = act("tap \"$t\"") { delegator.click(t, exact) }
    fun longPress(t: String, exact: Boolean = false) = act("long-press \"$t\"") { delegator.longPress(t, exact) }
    fun type(target: String, value: String) = act("type into \"$target\"") { delegator.typeText(target, value) }
    fun enter(target: String) = act("return in \"$target\"") { delegator.pressReturn(target) }
    fun event(name: String, data: Map<String, Any> = emptyMap()) { delegator.sendEvent(name, data); AppHost.idle(200) }

    @Suppress("DEPRECATION")
    fun back() { activity.onBackPressed(); AppHost.idle(200) }

    /** Leaves the app and comes back (onPause/onStop, then onRestart/onResume). */
    fun backgroundAndReturn() { controller.pause().stop(); AppHost.idle(200); controller.restart().start().resume(); AppHost.idle(300) }

    /** The activity this one started (a page opened through the router, or another app's Intent). */
    fun nextStarted(): Intent? = shadowOf(activity).nextStartedActivity ?: shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    /** Follows the PageActivity this screen opened (e.g. "Settings"). */
    fun openedPage(): Screen {
        val i = nextStarted() ?: error("no page was opened; screen:\n" + text())
        check(i.component?.className == PageActivity::class.java.name) { "started $i, not a page" }
        return Screen(Robolectric.buildActivity(PageActivity::class.java, i).setup()).also { AppHost.idle(300) }
    }

    fun waitUntil(what: String, seconds: Int = 15, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            if (cond()) return
            AppHost.idle(100)
        }
        throw AssertionError("timed out waiting for $what; screen:\n" + text())
    }

    fun waitText(t: String, seconds: Int = 15) = waitUntil("\"$t\"", seconds) { has(t) }
    fun waitGone(t: String, seconds: Int = 15) = waitUntil("\"$t\" to go", seconds) { !has(t) }

    private fun act(what: String, f: () -> Boolean) {
        if (!f()) throw AssertionError("cannot $what; screen:\n" + text())
        AppHost.idle(200)
    }
}
