/*
 * Runs voice input through the platform SpeechRecognizer under Robolectric. Before each test, the
 * saved engine is set to System, RECORD_AUDIO is granted, and a service answering the recognition
 * interface is registered so a recogniser appears available. The test feeds partial and final
 * results through the shadow recogniser. It checks that each finished segment starts a new
 * recogniser, that the segments join into the draft with spaces, and that the request asks for
 * zh-CN.
 */
package com.brasavex.app

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.IntentFilter
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

/** Job 25 with the system recogniser, which Settings lists only while it is the saved engine. */
@RunWith(RobolectricTestRunner::class)
class SystemVoiceTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // commit writes the preference synchronously, before the app is launched.
        app.getSharedPreferences("brasavex", Context.MODE_PRIVATE).edit().putString("sk-voice-engine", "System").commit()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Registering a component with the RecognitionService intent filter makes a recognition
        // service visible to the package manager.
        val recogniser = ComponentName("com.example.speech", "com.example.speech.Recogniser")
        shadowOf(app.packageManager).apply {
            addServiceIfNotPresent(recogniser)
            addIntentFilterForService(recogniser, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        }
    }

    /**
     * A results bundle holding a single hypothesis.
     */
    private fun results(text: String) = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) }

    @Test
    fun segmentsAccumulateUntilFinish() {
        val s = TestGateway.launchLoggedIn()
        TurnUi.icon(s, "mic")
        s.waitUntil("the recogniser to listen") { ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null }
        val first = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
        shadowOf(first).triggerOnPartialResults(results("hello"))
        s.waitText("hello")
        // Because a final result ends only that segment, the app creates a new recogniser, which
        // the next wait detects by identity.
        shadowOf(first).triggerOnResults(results("hello there"))   // a segment ends; listening goes on
        s.waitUntil("the next segment") { ShadowSpeechRecognizer.getLatestSpeechRecognizer() !== first }
        TurnUi.icon(s, "check")
        // After the check icon, the last segment's result is appended, giving "hello there general
        // kenobi".
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results("general kenobi"))
        s.waitUntil("the text in the draft") { s.composerDraft() == "hello there general kenobi" }
        // The language comes from the extra on the first recogniser's intent.
        assertEquals("zh-CN", shadowOf(first).lastRecognizerIntent.getStringExtra("android.speech.extra.LANGUAGE"))
    }
}
