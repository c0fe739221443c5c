/*
 * Checks that an exception thrown on a named background thread is still reported at the next
 * launch. The report appears as a banner and in Settings' crash log, and closing the banner keeps
 * it from coming back after a fresh launch and login.
 */
package com.brasavex.app

import com.brasavex.example.Screen
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 34: the last crash is recorded, shown (banner and Settings) and dismissed. */
@RunWith(RobolectricTestRunner::class)
class CrashTest {
    @Test
    fun anUncaughtExceptionIsShownAtTheNextStartUntilDismissed() {
        TestGateway.launchLoggedIn()
        // join returns only after the worker thread has died, and its uncaught exception is
        // dispatched before that, so the second launch finds the crash.
        Thread({ throw IllegalStateException("boom in a worker") }, "worker-7").apply { start(); join() }

        val s = TestGateway.launchLoggedIn()
        s.waitText("Last crash:")
        assertTrue(s.has("[worker-7]"))
        assertTrue(s.has("IllegalStateException: boom in a worker"))

        val st = s.openSettingsPage()
        st.tap("Crash log")
        st.waitText("IllegalStateException: boom in a worker")
        st.back()

        s.tap("ic_close")
        s.waitGone("Last crash:")
        // This is a plain launch followed by a manual login, so the banner must stay gone across a
        // full restart.
        val again = TestGateway.launch()
        again.logIn()
        assertFalse(again.has("Last crash:"))
    }
}
