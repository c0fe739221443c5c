package com.brasavex.app

import com.brasavex.app.net.GatewayAddress
import com.brasavex.example.AppHost
import com.brasavex.example.Screen
import com.tencent.kuikly.core.base.ClickParams
import com.tencent.kuikly.core.base.ViewContainer
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 4: change the gateway address (Settings → Server), and the address rules it rests on. */
@RunWith(RobolectricTestRunner::class)
class GatewayTest {
    private val field = "e.g. gateway.example"

    @Test
    fun anAddressIsCheckedProbedAndSwitchedWithASignOut() {
        val s = TestGateway.launchLoggedIn()
        val port = TestGateway.gw.baseUrl.substringAfterLast(':')
        val g = s.openGatewayPage()
        assertTrue(g.has("Current: 127.0.0.1:$port (changed on this device)"))

        g.type(field, "http://gate way:3009"); g.tap("Save")
        g.waitText("Bad address")
        // No scheme on an IP means http: this is the address in use.
        g.type(field, " 127.0.0.1:$port "); g.tap("Save")
        g.waitText("This is already the address in use")
        // Nothing listens there: a warning, and the address stays until the user confirms.
        val dead = ServerSocket(0).use { it.localPort }
        g.type(field, "127.0.0.1:$dead"); g.tap("Save")
        g.waitText("Can't connect: nothing is listening on that port")
        assertTrue(g.has("Switch and sign out"))
        assertTrue(g.has("Current: 127.0.0.1:$port"))
        // Edited back to the address in use, the field drops the warning, and so does an edit
        // made while the probe runs.
        g.type(field, TestGateway.gw.baseUrl); g.tap("Save")
        g.waitText("This is already the address in use")
        g.type(field, "127.0.0.1:$dead"); g.delegator.click("Save", false); g.delegator.typeText(field, TestGateway.gw.baseUrl)
        AppHost.idle(600); g.tap("Save")
        g.waitText("This is already the address in use")

        // The same gateway under another name answers; switching signs out first.
        g.type(field, "http://LOCALHOST:$port"); g.tap("Save")
        g.waitText("Switching signs you out")
        g.tap("Switch and sign out")
        g.waitText("Switched to localhost:$port: please sign in again")
        s.waitText("登录 / Sign In")
        s.waitUntil("the old login to be revoked") { TestGateway.gw.received().any { it.name == "POST /logout" } }

        // Signed out, the login card's ⋯ opens Settings, and a reachable address is taken at once.
        val login = s.delegator.findView("login-hero")!!.krParent as ViewContainer<*, *>
        login.krChildren.first { it.krEvent.krHas("click") }.krEvent.krFire("click", ClickParams())
        val st = s.openedPage()
        st.tap("Server")
        val g2 = st.openedPage()
        assertTrue(g2.has("Current: localhost:$port (changed on this device)"))
        g2.type(field, "127.0.0.1:$port"); g2.tap("Save")
        g2.waitText("Switched to 127.0.0.1:$port")
        assertFalse(g2.has("please sign in again"))
        s.logIn()
        assertEquals(TestGateway.gw.baseUrl, BrasaVex.GATEWAY_BASE)

        g2.tap("Restore default")
        assertTrue(g2.has("This is the address built into the app"))
    }

    @Test
    fun addressesAreNormalisedOrRefused() {
        val n = GatewayAddress::normalize
        assertEquals("http://10.0.0.2:3009", n("  10.0.0.2:3009 "))
        assertEquals("https://gw.example.com", n("GW.Example.com"))
        assertEquals("http://gw.example.com:8080", n("HTTP://gw.example.com:8080"))
        assertEquals("http://[::1]:3009", n("[::1]:3009"))
        assertEquals("https://[fe80::1]", n("https://[FE80::1]"))
        for (bad in listOf("", "ftp://gw.example", "gw.example:", "gw.example:0", "gw.example:65536",
                "gw.example:30a", "::1", "[::1", "[zz::1]", "gw example", "-gw.example", "gw..example",
                "gw.example/path", "gw.example?x=1", "http://", "gw_1.example")) {
            assertNull(bad, n(bad))
        }
    }
}

private fun Screen.openGatewayPage(): Screen {
    val st = openSettingsPage()
    st.tap("Server")
    return st.openedPage()
}
