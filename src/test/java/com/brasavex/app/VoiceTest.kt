package com.brasavex.app

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import com.brasavex.app.platform.ParaVoice
import com.brasavex.example.AppHost
import com.brasavex.example.MicSource
import com.brasavex.example.Screen
import com.brasavex.stubs.gateway.GatewayStandIn
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.util.ReflectionHelpers

/** The cloud speech endpoint (the gateway stand-in's speech part), trusted through the JVM's trust store setting. */
internal object SpeechEndpoint {
    const val KEY = "asr-test-key"
    val gw: GatewayStandIn by lazy {
        val dir = Files.createTempDirectory("asr").toFile()
        val store = File(dir, "asr-trust.jks")
        GatewayStandIn(GatewayStandIn.Settings(workspace = File(dir, "ws"), skills = File(dir, "sk"), asrKey = KEY, trustStore = store)).start().also {
            System.setProperty("javax.net.ssl.trustStore", store.path)
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
            System.setProperty("javax.net.ssl.trustStoreType", "JKS")
        }
    }
    /** Saves the endpoint and a user-set key in the app's settings, before the app reads them at its first start. */
    fun configure() {
        AppHost.context().getSharedPreferences("brasavex", Context.MODE_PRIVATE).edit()
            .putString("sk-asr-endpoint", gw.asrEndpoint).putString("sk-asr-key", KEY).putString("sk-asr-key-user", "1").commit()
    }
    fun uploads() = gw.received().filter { it.kind == "asr" }
}

/** Picks the speech engine on the Settings page (opened from the drawer) and comes back. */
internal fun Screen.pickSpeechEngine(label: String) {
    val page = openSettingsPage()
    page.tap(label, exact = true)
    page.back()
    back()
    waitGone("Settings")
}

internal fun Screen.composerDraft(): String = Regex("Input value=\"([^\"]*)\" placeholder=\"Message").find(text())?.groupValues?.get(1) ?: ""

@RunWith(RobolectricTestRunner::class)
class VoiceTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        SpeechEndpoint.configure()
        MicSource.loud = true
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
    }

    /** Job 25: the cloud engine shows a live caption while recording; finish puts the text in the draft, unsent. */
    @Test
    fun cloudEngineDictatesIntoTheDraft() {
        val s = TestGateway.launchLoggedIn()
        s.pickSpeechEngine("Cloud")
        val prompts = TestGateway.gw.rpcs("session/prompt").size
        TurnUi.icon(s, "mic")
        s.waitText("正在聆听")
        s.waitText("dBFS")                       // the caption from the endpoint's interim answers
        TurnUi.icon(s, "check")
        s.waitUntil("the text in the draft") { s.composerDraft().contains("dBFS") && !s.has("正在聆听") && !s.has("核对终稿") }
        assertTrue(SpeechEndpoint.uploads().size >= 2)
        assertEquals(prompts, TestGateway.gw.rpcs("session/prompt").size)
    }

    /** Job 25: the HUD clock counts the time since the start, also when the app's timers were held up (a device asleep). */
    @Test
    fun hudClockCountsTheTimeSinceTheStart() {
        val s = TestGateway.launchLoggedIn()
        s.pickSpeechEngine("Cloud")
        TurnUi.icon(s, "mic")
        s.waitText("正在聆听")
        Thread.sleep(2500)
        AppHost.idle(100)
        assertTrue(s.text(), s.text().contains(Regex("正在聆听 · 0:0[2-9]")))
        TurnUi.icon(s, "close")
        s.waitGone("正在聆听")
    }

    /** Job 25: on-device and hybrid need the on-device recogniser (arm64 and its model): on an x86_64 device the overlay shows why it cannot record, and nothing is uploaded. */
    @Test
    fun hybridEngineWithoutOnDeviceRecogniserShowsItsError() {
        val s = TestGateway.launchLoggedIn()
        ReflectionHelpers.setStaticField(Build::class.java, "SUPPORTED_ABIS", arrayOf("x86_64"))
        s.pickSpeechEngine("Hybrid")
        val uploads = SpeechEndpoint.uploads().size
        TurnUi.icon(s, "mic")
        s.waitText("On-device recognition is unavailable")
        assertTrue(s.has("没成功"))
        TurnUi.icon(s, "check", 1)              // the exit button shown with an error
        s.waitGone("On-device recognition is unavailable")
        assertEquals(uploads, SpeechEndpoint.uploads().size)
        assertEquals(null, shadowOf(app).nextStartedService)
    }

    /** Job 25: the on-device engine fills the draft segment by segment, uploading nothing; hybrid's cloud text replaces its local text. */
    @Test
    fun onDeviceAndHybridEnginesDictateIntoTheDraft() {
        val s = TestGateway.launchLoggedIn()
        s.pickSpeechEngine("Local")
        val uploads = SpeechEndpoint.uploads().size
        TurnUi.icon(s, "mic")
        s.waitText("dBFS)")                      // the open segment, live
        MicSource.loud = false; AppHost.idle(3000) // a pause ends the segment
        MicSource.loud = true; AppHost.idle(1000)
        TurnUi.icon(s, "check")
        s.waitUntil("the text in the draft") { Regex("on-device").findAll(s.composerDraft()).count() == 2 && !s.has("正在聆听") }
        assertEquals(uploads, SpeechEndpoint.uploads().size)

        s.pickSpeechEngine("Hybrid")
        s.type("Message BrasaVex", "")
        TurnUi.icon(s, "mic")
        s.waitText("dBFS)")
        MicSource.loud = false; AppHost.idle(3000) // the closed segment goes to the cloud, then the whole round
        TurnUi.icon(s, "check")
        s.waitUntil("the cloud text in the draft") { s.composerDraft().contains("dBFS") && !s.composerDraft().contains("on-device") }
        assertTrue(SpeechEndpoint.uploads().size >= uploads + 2)
    }

    /** Job 25: a silent recording is not uploaded; the overlay says it got nothing and the draft stays empty. */
    @Test
    fun silentRecordingIsNotUploaded() {
        val s = TestGateway.launchLoggedIn()
        s.pickSpeechEngine("Cloud")
        MicSource.loud = false
        val uploads = SpeechEndpoint.uploads().size
        TurnUi.icon(s, "mic")
        s.waitText("正在聆听")
        AppHost.idle(1500)
        TurnUi.icon(s, "check")
        s.waitText("asr-empty")
        assertTrue(s.has("没成功"))
        assertEquals(uploads, SpeechEndpoint.uploads().size)
        TurnUi.icon(s, "check", 1)
        s.waitGone("asr-empty")
        assertEquals("", s.composerDraft())
    }

    /** The system's answer to a permission request, delivered as Android does (through the activity result). */
    private fun answer(s: Screen, asked: ShadowActivity.PermissionsRequest, result: Int) {
        val data = Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(result))
        shadowOf(s.activity).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode, Activity.RESULT_OK, data)
        AppHost.idle(200)
    }

    /** Job 25: without the microphone permission the app asks first; refused it says so, granted it records. */
    @Test
    fun microphonePermissionIsAskedFirst() {
        val s = TestGateway.launchLoggedIn()
        s.pickSpeechEngine("Cloud")
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        TurnUi.icon(s, "mic")
        val asked = shadowOf(s.activity).lastRequestedPermission
        assertEquals(81, asked.requestCode)
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), asked.requestedPermissions.toList())
        answer(s, asked, PackageManager.PERMISSION_DENIED)
        s.waitText("asr-perm")
        assertEquals(null, shadowOf(app).nextStartedService)
        TurnUi.icon(s, "check", 1)
        TurnUi.icon(s, "mic")
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        answer(s, shadowOf(s.activity).lastRequestedPermission, PackageManager.PERMISSION_GRANTED)
        s.waitText("dBFS")
        TurnUi.icon(s, "close")
        s.waitGone("正在聆听")
    }

    /** Job 25: discard closes the overlay, keeps what was typed and stops the microphone service. */
    @Test
    fun discardKeepsTheDraftAndStopsRecording() {
        val s = TestGateway.launchLoggedIn()
        s.pickSpeechEngine("Cloud")
        s.type("Message BrasaVex", "typed")
        TurnUi.icon(s, "mic")
        s.waitText("dBFS")
        TurnUi.icon(s, "close")
        s.waitGone("正在聆听")
        AppHost.idle(1500)
        assertEquals("typed", s.composerDraft())
        assertEquals(MicSessionService::class.java.name, shadowOf(app).nextStoppedService?.component?.className)
    }

    /** Job 25: a live transcript cut short by a kill comes back into the draft at the next start. */
    @Test
    fun liveTranscriptSurvivesAKill() {
        val s = TestGateway.launchLoggedIn()
        s.pickSpeechEngine("Cloud")
        TurnUi.icon(s, "new_session")
        s.waitUntil("a new session") { BrasaVex.currentSession.value != null }
        TurnUi.icon(s, "mic")
        s.waitText("dBFS")
        ParaVoice.abort()                        // the process dies: the recording is gone, nothing finishes it
        val caption = s.text().lines().first { it.contains("dBFS") }
        s.controller.pause().stop().destroy()
        val again = TestGateway.launch()
        again.waitUntil("the recovered draft") { again.composerDraft().contains("dBFS") }
        assertTrue(caption.contains(again.composerDraft().takeLast(10)))
        assertTrue(!again.has("正在聆听"))
    }

    /** Job 28: while recording, a foreground service shows the elapsed time; its stop action ends the round like finish. */
    @Test
    fun micServiceNotificationStopsTheRound() {
        val s = TestGateway.launchLoggedIn()
        s.pickSpeechEngine("Cloud")
        TurnUi.icon(s, "mic")
        s.waitText("dBFS")
        val started = shadowOf(app).nextStartedService
        assertEquals(MicSessionService::class.java.name, started?.component?.className)
        val service = Robolectric.buildService(MicSessionService::class.java, started).create().startCommand(0, 1)
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        fun shown(): Notification = nm.getNotification(0x5201) ?: throw AssertionError("no recording notification")
        val first = shown().extras.getString(Notification.EXTRA_TITLE)!!
        assertTrue(first, Regex("正在录音 · 0:\\d\\d").matches(first))
        s.waitUntil("the clock to tick") { shown().extras.getString(Notification.EXTRA_TITLE) != first }
        val stop = shown().actions.single()
        assertEquals("停止", stop.title.toString())
        stop.actionIntent.send()
        val stopIntent = shadowOf(app).nextStartedService
        assertEquals(MicSessionService.ACTION_STOP, stopIntent?.action)
        service.withIntent(stopIntent).startCommand(0, 2)
        s.waitUntil("the text in the draft") { s.composerDraft().contains("dBFS") && !s.has("正在聆听") }
        assertEquals(MicSessionService::class.java.name, shadowOf(app).nextStoppedService?.component?.className)
    }
}
