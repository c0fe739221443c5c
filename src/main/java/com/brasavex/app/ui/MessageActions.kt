/*
 * Builds the action row shown under a chat message: a copy icon, like and dislike icons, the clock
 * time and the turn duration. The copy icon reads copiedMsgKey, which copyMessage sets and then
 * clears after a timer. The like and dislike icons read row.feedback, which mirrorRowFeedback
 * fills from the BrasaVex feedback store. Clicks on those icons go back to that store through
 * toggleMessageFeedback. closingRowIndexes picks the assistant items that end a turn. clockLabelOf
 * formats timestamps using a UTC offset that it caches.
 */
package com.brasavex.app.ui

import com.brasavex.app.BrasaVex
import com.brasavex.app.model.FeedbackValue
import com.brasavex.app.model.MessageItem
import com.brasavex.app.model.fmtClock
import com.brasavex.app.model.fmtRunDuration
import com.brasavex.app.platform.InputBridge
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.layout.FlexAlign
import com.tencent.kuikly.core.layout.FlexDirection
import com.tencent.kuikly.core.layout.FlexJustifyContent
import com.tencent.kuikly.core.timer.setTimeout
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

fun MainPage.renderMessageActions(row: ChatRow): ViewBuilder {
    return {
        View {
            attr {
                flexDirection(FlexDirection.ROW)
                alignItems(FlexAlign.CENTER)
                margin(top = 2f)
            }
            // name and tint are passed as lambdas rather than values, so the copied state is read
            // when the icon evaluates them. The icon shows a check in the brand color only while
            // copiedMsgKey matches this row.
            actionIcon(
                name = { if (copiedMsgKey == row.id) "check" else "copy" },
                tint = { if (copiedMsgKey == row.id) th.brand else th.labelTertiary },
                onClick = { copyMessage(row.id, row.text) }
            ).invoke(this)
            // The session id is read once, when the row is built. With no session it is an empty
            // string, and toggleMessageFeedback then returns without doing anything.
            val sid = BrasaVex.currentSession.value ?: ""
            // The icon is filled only when the row's mirrored rating equals the Up wire value; the
            // dislike icon below does the same with Down.
            actionIcon(
                name = { if (row.feedback == FeedbackValue.Up.wire) "like_fill" else "like" },
                tint = { th.labelTertiary },
                onClick = { toggleMessageFeedback(sid, row.id, FeedbackValue.Up) }
            ).invoke(this)
            actionIcon(
                name = { if (row.feedback == FeedbackValue.Down.wire) "dislike_fill" else "dislike" },
                tint = { th.labelTertiary },
                onClick = { toggleMessageFeedback(sid, row.id, FeedbackValue.Down) }
            ).invoke(this)
            vif({ row.time > 0L }) {
                Text {
                    attr {
                        text(clockLabelOf(row.time))
                        fontSize(Sk.FONT_SECONDARY)
                        color(th.labelCaption)
                        margin(left = 10f)
                    }
                }
            }
            // The dot separator is added only when the clock label is shown before it. For
            // example, time 0 with turnMs 5000 shows the duration text without the dot.
            vif({ row.turnMs > 0L }) {
                Text {
                    attr {
                        text(
                            if (row.time > 0L) {
                                "· 用时 ${fmtRunDuration(row.turnMs)}"
                            } else {
                                "用时 ${fmtRunDuration(row.turnMs)}"
                            }
                        )
                        fontSize(Sk.FONT_SECONDARY)
                        color(th.labelTertiary)
                        margin(left = 6f)
                    }
                }
            }
        }
    }
}

fun MainPage.actionIcon(
    name: () -> String,
    tint: () -> Color,
    onClick: () -> Unit
): ViewBuilder {
    return {
        View {
            attr {
                width(28f); height(28f); borderRadius(14f)
                margin(right = 2f)
                justifyContent(FlexJustifyContent.CENTER)
                alignItems(FlexAlign.CENTER)
            }
            event { click { onClick() } }
            iconLive(name, tint, 15f)
        }
    }
}

/**
 * Empty text does nothing, so an earlier check mark stays as it was.
 */
fun MainPage.copyMessage(key: String, text: String) {
    if (text.isEmpty()) return
    InputBridge.copyText(text)
    copiedMsgKey = key
    // The key is compared first so that an older timer cannot clear a newer copy. For example,
    // copy A, then copy B; when A's timer fires, copiedMsgKey is B and is left alone.
    setTimeout(pagerId, 1600) {
        if (copiedMsgKey == key) copiedMsgKey = ""
    }
}

/**
 * Choosing the rating already stored clears it; any other choice stores the new rating. For
 * example, with Up stored, clicking Up clears it and clicking Down stores Down.
 */
fun MainPage.toggleMessageFeedback(sid: String, messageId: String, value: FeedbackValue) {
    if (sid.isEmpty() || messageId.isEmpty()) return
    val cur = BrasaVex.storeFeedbackOf(sid, messageId)
    if (cur?.rating == value.wire) BrasaVex.clearFeedback(sid, messageId)
    else BrasaVex.putFeedback(sid, messageId, value)
}

/**
 * Only assistant rows are updated, and a row with no stored feedback gets an empty rating. With no
 * current session, no row changes.
 */
fun mirrorRowFeedback(rows: List<ChatRow>) {
    val sid = BrasaVex.currentSession.value ?: ""
    if (sid.isEmpty()) return
    for (r in rows) {
        if (r.kind == ChatRow.Kind.Assistant) r.feedback = BrasaVex.storeFeedbackOf(sid, r.id)?.rating ?: ""
    }
}

// Index of the last assistant item before each user item (and at the end), unless it is still running.
fun closingRowIndexes(items: List<MessageItem>): Set<Int> {
    // A LinkedHashSet keeps the indexes in the order they were found, which is ascending.
    val out = LinkedHashSet<Int>()
    var closing = -1
    var closingRunning = false
    fun flush() {
        if (closing >= 0 && !closingRunning) out.add(closing)
        closing = -1; closingRunning = false
    }
    // Items that are neither user nor assistant leave closing unchanged. For example, [User,
    // Assistant, Tool, Assistant, User, Assistant(running)] yields {3}, because the running tail
    // is skipped.
    items.forEachIndexed { i, it ->
        when (it) {
            is MessageItem.User -> flush()
            is MessageItem.Assistant -> { closing = i; closingRunning = it.running }
            else -> {}
        }
    }
    // The final flush covers a trailing assistant item that has no user item after it.
    flush()
    return out
}

private var utcOffsetMin: Int? = null
fun clockLabelOf(at: Long): String {
    if (at <= 0L) return ""
    // The offset is cached only once the bridge reports a non-zero value.
    val off = utcOffsetMin ?: run {
        val o = InputBridge.localUtcOffsetMinutes()
        if (o != 0) utcOffsetMin = o
        o
    }
    return fmtClock(at, off, BrasaVex.nowMs())
}
