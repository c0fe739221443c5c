package com.brasavex.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import com.brasavex.example.AppHost
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TaskNotifyTest {
    @Test
    fun explore() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val s = TestGateway.launchLoggedIn()
        s.tapIconNamed("new_session")
        s.waitUntil("a new session") { BrasaVex.currentSession.value != null }
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        var last = ""
        fun watch(ms: Int) { repeat(ms / 100) { AppHost.idle(100)
            val now = nm.allNotifications.joinToString { it.extras.getString(Notification.EXTRA_TITLE) + "|" + it.extras.getCharSequence(Notification.EXTRA_TEXT) }
            if (now != last) { println("=== NOTIF t=$it: $now"); last = now } } }
        s.type("Message BrasaVex", "slow 3")
        s.tapIconNamed("send")
        watch(6000)
        s.type("Message BrasaVex", "ask Which one? | red | blue")
        s.tapIconNamed("send")
        watch(4000)
        println("=== SCREEN\n" + s.text())
        s.type("Message BrasaVex", "fail boom")
        watch(3000)
        s.tapIconNamed("send")
        watch(4000)
    }
}
