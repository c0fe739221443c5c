/*
 * Tests both ways of signing out, from the drawer's Quit and from Settings' Sign out, checking
 * each time that the login card returns and that the gateway records one more POST /logout for
 * user demo.
 */
package com.brasavex.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 6: log out from the drawer footer or from Settings. */
@RunWith(RobolectricTestRunner::class)
class LogoutTest {
    private fun logouts() = TestGateway.gw.received().count { it.name == "POST /logout" && it.user == "demo" }

    @Test
    fun theDrawerFooterAndSettingsSignOut() {
        val s = TestGateway.launchLoggedIn()
        s.openDrawer("Quit")
        s.tap("Quit")
        s.waitText("登录 / Sign In")
        s.waitUntil("the gateway to forget the login") { logouts() == 1 }

        s.logIn()
        val st = s.openSettingsPage()
        st.tap("Sign out")
        // Signing out from Settings finishes the Settings activity at once, before the login card
        // is back.
        assertTrue(st.activity.isFinishing)
        s.waitText("登录 / Sign In")
        s.waitUntil("the gateway to forget the login") { logouts() == 2 }
        // Two initialize calls, one for each login this test makes.
        assertEquals(2, TestGateway.gw.rpcs("initialize").size)
    }
}
