/*
 * Robolectric tests that start a new chat session in the logged-in app and watch the one posted
 * notification change title as the turn runs, fails or waits for an answer. Each test sends a
 * prompt through newSessionWith, then polls shown() until the expected title appears, so the
 * titles must show up in the asserted order.
 */
package com.brasavex.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import com.brasavex.example.AppHost
import com.brasavex.example.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 27: the task notification follows the current session: running, waiting for an answer, done or failed. */
@RunWith(RobolectricTestRunner::class)
class TaskNotifyTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before
    fun grant() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    /**
     * Title and text of the only posted notification; null while none or several are posted, so a
     * wait keeps polling until exactly one is shown.
     */
    private fun shown(): Pair<String, String>? = nm.allNotifications.singleOrNull()?.let {
        it.extras.getString(Notification.EXTRA_TITLE).orEmpty() to it.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
    }

    /**
     * Returns the new session's id; the !! holds because the wait already saw a non-null id
     * different from the one before the tap.
     */
    private fun Screen.newSessionWith(prompt: String): String {
        val before = BrasaVex.currentSession.value
        TurnUi.icon(this, "new_session")
        waitUntil("a new session") { BrasaVex.currentSession.value.let { it != null && it != before } }
        type("Message BrasaVex", prompt)
        TurnUi.icon(this, "send")
        return BrasaVex.currentSession.value!!
    }

    @Test
    fun runningThenDoneStaysUpAndLeadsToTheSession() {
        val s = TestGateway.launchLoggedIn()
        val sid = s.newSessionWith("slow 2")
        s.waitUntil("the running notification") { shown()?.first == "任务正在进行" }
        s.waitUntil("the done notification") { shown()?.first == "任务已完成" }
        assertTrue(shown()!!.second.contains("完毕"))
        AppHost.idle(2000)                                   // later mirror ticks leave it up
        assertEquals("任务已完成", shown()?.first)
        val tap = shadowOf(nm.allNotifications.single().contentIntent).savedIntent
        assertEquals("brasavex://session/$sid", tap.dataString)
    }

    @Test
    fun failedTurnThenPendingQuestion() {
        val s = TestGateway.launchLoggedIn()
        s.newSessionWith("fail boom")
        s.waitUntil("the failed notification") { shown()?.first == "任务失败" }
        assertTrue(shown()!!.second.contains("boom"))
        // The waiting title must belong to the only notification, so the failed one from the first
        // session has to be gone by then.
        s.newSessionWith("ask Which one? | red | blue")
        s.waitUntil("the waiting notification") { shown()?.first == "等待你回答" }
        assertTrue(shown()!!.second.contains("Which one?"))
    }
}
