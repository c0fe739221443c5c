package com.brasavex.app

import com.brasavex.example.AppHost
import com.brasavex.example.Screen
import com.tencent.kuikly.core.base.ClickParams
import com.tencent.kuikly.core.base.DeclarativeBaseView
import com.tencent.kuikly.core.base.Event
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.views.ImageView
import com.tencent.kuikly.core.views.RichTextView

/** Test helpers for the chat-turn jobs (13–22): icon taps, the composer, a fresh session. */
internal object TurnUi {
    private fun nodes(s: Screen) = s.delegator.allNodes()

    private fun clickUp(s: Screen, start: DeclarativeBaseView<*, *>) {
        if (!s.delegator.fireUp(start, Event.CLICK, ClickParams())) throw AssertionError("nothing to tap; screen:\n" + s.text())
        AppHost.idle(200)
    }

    fun hasIcon(s: Screen, name: String) = s.text().contains("ic_$name?")

    /** Taps the first icon drawn from drawable ic_[name] (the send/stop/like/close buttons have no text). */
    fun icon(s: Screen, name: String, nth: Int = 0) = clickUp(s, nodes(s).filterIsInstance<ImageView>()
        .filter { (it.krAttr.krProps["src"] as? String).orEmpty().contains("ic_$name?") }.getOrNull(nth)
        ?: throw AssertionError("no icon $name; screen:\n" + s.text()))

    /** Taps the composer's context ring (28 dots, no text). */
    fun ring(s: Screen) = clickUp(s, nodes(s).first { it is ViewContainer<*, *> && it.krChildren.size == 28 })

    /** Taps the span [label] of a rendered markdown text (a link). */
    fun tapSpan(s: Screen, label: String) {
        val span = nodes(s).filterIsInstance<RichTextView>().flatMap { it.krSpans }
            .firstOrNull { it.krProps["text"] == label && it.krClick != null } ?: throw AssertionError("no link $label; screen:\n" + s.text())
        span.krClick!!(ClickParams())
        AppHost.idle(200)
    }

    /** Types [text] into the composer and presses Return (its send key). */
    fun send(s: Screen, text: String) {
        s.type(if (s.has("placeholder=\"Running")) "Running" else "Message BrasaVex", text)
        s.enter(text)
    }

    /** Logs in (if needed) and starts a new blank session from the top bar. */
    fun freshSession(): Screen {
        val s = TestGateway.launchLoggedIn()
        val before = BrasaVex.currentSession.value
        icon(s, "new_session")
        s.waitUntil("a new session") { BrasaVex.currentSession.value.let { it != null && it != before } && s.has("Start a conversation") && s.has("Text \"新会话\"") }
        return s
    }

    /** Runs the app for [ms] of wall-clock time (the stand-in agent works in real time). */
    fun pause(ms: Long) { val end = System.currentTimeMillis() + ms; while (System.currentTimeMillis() < end) AppHost.idle(100) }
}
