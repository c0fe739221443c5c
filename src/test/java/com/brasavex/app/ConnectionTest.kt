package com.brasavex.app

import com.brasavex.app.connection.ConnectionHandshake
import com.brasavex.app.model.ConnStateUi
import com.brasavex.app.net.WsConnection
import com.brasavex.app.protocol.RpcClient
import com.brasavex.example.AppHost
import com.brasavex.example.Screen
import com.tencent.kuikly.core.base.ViewContainer
import android.net.ConnectivityManager
import java.io.IOException
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

/** Jobs 2 (stay connected) and 3 (status, diagnostics, reconnect by hand), and the handshake's expiry rules. */
@RunWith(RobolectricTestRunner::class)
class ConnectionTest {
    private val gw get() = TestGateway.gw

    /** The waits (s) the reconnect loop announced since the log held [before] lines of that kind. */
    private fun waitsSince(before: Int): List<Int> =
        BrasaVex.connLog.value.mapNotNull { Regex("(\\d+)s 后重试$").find(it)?.groupValues?.get(1)?.toInt() }.drop(before)

    private fun waitCount() = waitsSince(0).size

    /** Refuses upgrades, drops the socket and waits until the loop has backed off three times. */
    private fun outage(s: Screen): List<Int> {
        val before = waitCount()
        gw.refuseUpgrades = 503
        gw.dropConnections()
        s.waitUntil("three retries", 30) { waitsSince(before).size >= 3 }
        gw.refuseUpgrades = null
        return waitsSince(before)
    }

    private fun reconnectsWithin(s: Screen, seconds: Int, act: () -> Unit) {
        val n = gw.rpcs("initialize").size
        act()
        s.waitUntil("a new handshake", seconds) { gw.rpcs("initialize").size > n && BrasaVex.connState.value is ConnStateUi.Ready }
    }

    @Test
    fun aDropIsRetriedWithGrowingWaitsAndANetworkChangeOrReturnReconnectsAtOnce() {
        val s = TestGateway.launchLoggedIn()
        val init = gw.rpcs("initialize").last()
        assertEquals("0.3.0", init["protocolVersion"]!!.jsonPrimitive.content)
        assertEquals(TestGateway.workspace.path, init["cwd"]!!.jsonPrimitive.content)

        assertEquals(listOf(2, 4, 8), outage(s).take(3))
        // The next try is 8 s away: Android's network callback wakes the loop now.
        val cm = AppHost.context().getSystemService(ConnectivityManager::class.java)
        reconnectsWithin(s, 5) { shadowOf(cm).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(7)) } }

        // A good connection resets the back-off; coming back to the foreground reconnects now.
        assertEquals(listOf(2, 4, 8), outage(s).take(3))
        reconnectsWithin(s, 5) { s.backgroundAndReturn() }
        s.waitGone("Not connected yet")
    }

    @Test
    fun anExpiredLoginReturnsToTheLoginCard() {
        val s = TestGateway.launchLoggedIn()
        gw.expireLogins("demo")
        s.waitText("登录已失效，请重新登录")
        assertTrue(s.has("登录 / Sign In"))
        s.logIn()
    }

    /** The top-bar connection dot: the 8×8 view in the row of the ☰ button. */
    private fun Screen.dot(): Any? {
        val bar = delegator.findView("ic_menu")!!.krParent!!.krParent as ViewContainer<*, *>
        return bar.krChildren.first { it.krAttr.krProps["width"] == 8f }.krAttr.krProps["backgroundColor"]
    }

    private fun Screen.colorOf(text: String): Any? = delegator.findView(text)!!.krAttr.krProps["color"]

    @Test
    fun theDotAndBannerShowAFailureRetryReconnectsAndSettingsShowsTheConnection() {
        val s = TestGateway.launchLoggedIn()
        s.waitUntil("home") { s.has("Start a conversation") }
        val okDot = s.dot()
        gw.refuseUpgrades = 502
        gw.dropConnections()
        s.waitText("未分配工作容器，请联系管理员")
        assertEquals(s.colorOf("未分配工作容器，请联系管理员"), s.dot())
        assertNotEquals(okDot, s.dot())
        s.tap("ic_menu")
        assertTrue(s.has("Connection error, retrying automatically"))
        // A blocking error stops the automatic retries until the user asks.
        val upgrades = { gw.received().count { it.name == "GET /ws" } }
        val n = upgrades()
        AppHost.idle(2500)
        assertEquals(n, upgrades())
        gw.refuseUpgrades = null
        reconnectsWithin(s, 10) { s.tap("Retry") }
        s.waitGone("未分配工作容器，请联系管理员")
        s.waitUntil("the dot back to normal") { s.dot() == okDot }

        val st = s.openSettingsPage()
        st.waitUntil("a latency reading") { Regex("Latency \\d+ms").containsMatchIn(st.text()) }
        assertTrue(st.has("Connected · " + gw.baseUrl.removePrefix("http://")))
        assertTrue(st.has("Workdir " + TestGateway.workspace.path))
        reconnectsWithin(st, 10) { st.tap("Reconnect") }
        AppHost.idle(600) // the page takes the log in on its 500 ms round; the open log is a snapshot
        st.tap("View connection log")
        assertTrue(st.text(), st.has("手动触发重连"))
    }

    // ---- the handshake's rules for an expired login (a fake socket; no gateway) ----

    private class Rig {
        var now = 0L
        var cookie: String? = "c1"
        var clearOk = true
        val cleared = ArrayList<String>()
        var state: ConnStateUi? = null
        /** What the socket does on connect. */
        var next: (WsConnection.Listener) -> Unit = {}
        lateinit var hs: ConnectionHandshake
        private val ws = object : WsConnection {
            override fun connect(url: String, headers: Map<String, String>, listener: WsConnection.Listener) {
                val f = next; Thread { f(listener) }.start()
            }
            override fun send(text: String) = false
            override fun close() {}
        }
        val rpc = RpcClient(ws, { _, _ -> }, { p, c, e -> hs.onPhase(p, c, e) })
        init {
            hs = ConnectionHandshake(rpc, { "ws://gw/ws" }, { cookie }, { cleared.add(it); clearOk }, { now },
                { false }, {}, { state = it })
        }
        fun open(then: (WsConnection.Listener) -> Unit): Boolean { next = then; return runBlocking { hs.open() } }
        fun fastClose() = open { now += 200; it.onClosed(1006, "") }
        fun slowClose() = open { now += 2000; it.onClosed(1006, "") }
        fun refused(code: Int) = open { it.onFailure(IOException("refused"), code) }
    }

    @Test
    fun rejectionsAndRepeatedQuickClosesEndTheLogin() {
        Rig().run {
            // Three quick closes in a row mean the login is gone; a slow one starts the count again.
            fastClose(); fastClose(); slowClose(); fastClose(); fastClose()
            assertEquals(ConnStateUi.Connecting, state)
            assertTrue(cleared.isEmpty())
            assertFalse(fastClose())
            assertEquals(ConnStateUi.NeedLogin, state)
            assertEquals(listOf("c1"), cleared)
        }
        Rig().run {
            // A new cookie starts its own count.
            fastClose(); fastClose(); cookie = "c2"; fastClose(); fastClose()
            assertEquals(ConnStateUi.Connecting, state)
            // 401/403 end the login at once; a cookie already replaced leaves a retryable error.
            refused(401); assertEquals(ConnStateUi.NeedLogin, state)
            clearOk = false
            refused(403); assertEquals(ConnStateUi.Error("连接已替换", retryable = true), state)
            // 502 blocks retries; other statuses keep retrying; no cookie means the login card.
            refused(502); assertEquals(false, (state as ConnStateUi.Error).retryable)
            refused(503); assertEquals(ConnStateUi.Connecting, state)
            cookie = null
            assertFalse(open {}); assertEquals(ConnStateUi.NeedLogin, state)
        }
    }
}
