package com.brasavex.app.ui

import com.brasavex.app.BrasaVex
import com.brasavex.app.model.ViewportFollow
import com.tencent.kuikly.core.views.ScrollParams
import com.tencent.kuikly.core.timer.setTimeout
import kotlin.math.abs
import kotlin.math.max

/**
 * Null for NaN, infinite or negative offsets, and larger ones are clamped to MAX_SCROLL_OFFSET.
 * Callers treat null as "bail" or "fall back".
 */
internal fun MainPage.saneOffset(value: Float): Float? =
    value.takeIf { it.isFinite() && it >= 0f }?.coerceAtMost(MAX_SCROLL_OFFSET)

/** Keeps the visible rows in place when content grows above them: shifts the offset by the height delta. */
internal fun MainPage.schedulePrependShift() {
    // Calls within the same tick are coalesced, so the delta is measured from the height seen by
    // the first call.
    if (prependShiftScheduled) return
    prependShiftScheduled = true
    val before = scrollHost()?.contentView?.frame?.height ?: 0f
    setTimeout(pagerId, 0) {
        prependShiftScheduled = false
        val v = scrollHost() ?: return@setTimeout
        val after = v.contentView?.frame?.height ?: return@setTimeout
        val delta = after - before
        // Example: offset 400 with content growing from 3000 to 3600 gives delta 600 and keep
        // 1000.
        val keep = saneOffset(v.curOffsetY + delta) ?: return@setTimeout
        // Shrinking content or growth of 1px or less leaves the offset alone.
        if (delta > 1f) {
            println("[SK] prepend shift +$delta keep offset=$keep")
            v.setContentOffset(0f, keep, animated = false)
        }
    }
}

// ===== 滚动位置状态机 =====
// onScroll 持续上报 offset/contentHeight；followBottom = 「用户是否跟随最新」单一标志。

internal fun MainPage.onChatScroll(p: ScrollParams) {
    scrollViewH = p.viewHeight
    val maxY = ViewportFollow.maxY(p.contentHeight, p.viewHeight)
    lastScrollOffset = p.offsetY
    scrollSeen = true
    if (p.isDragging) {
        restickUntilMs = 0L  // any drag cancels a pending re-stick animation
        restickSerial++      // and invalidates its gen, so it stops re-posting
    }
    // 只在拖拽、或没有程序化滚动（stick / restick / align）进行时才更新 followBottom。
    val inRestick = BrasaVex.nowMs() < restickUntilMs
    if (p.isDragging || (!stickScheduled && !inRestick && !alignInProgress)) {
        val fb = ViewportFollow.atBottom(p.offsetY, maxY)
        // Dragging to the bottom while a partial window is shown opts into live following for long
        // history.
        if (p.isDragging && fb && (canShowPrevious || canShowNext)) {
            longHistoryFollowActivated = true
        }
        if (fb != followBottom) println("[SK] follow flag -> $fb (off=${p.offsetY} max=$maxY drag=${p.isDragging})")
        followBottom = fb
        // 逐会话记阅读位置：拖离底部即记下；拖回到底=丢弃。
        BrasaVex.currentSession.value?.let { sid ->
            if (p.isDragging && !fb) readingOffsets[sid] = p.offsetY
            if (p.isDragging && fb) readingOffsets.remove(sid)
        }
    }
}

internal fun MainPage.jumpToNewContent() {
    returnToLatest("hint")
}

/**
 * Return the selected session to its latest messages: clears the new-content hint, re-enables
 * following, and either re-sticks the revealed chat or aligns the latest window.
 */
internal fun MainPage.returnToLatest(src: String) {
    newContent.reset(); newContentCount = 0; newContentStreaming = false
    followBottom = true
    longHistoryFollowActivated = true
    val sid = BrasaVex.currentSession.value ?: return
    readingOffsets.remove(sid)   // a deliberate return must not leave a stale local reading pin
    if (chatRevealed) restickToViewport("back-$src")
    else alignLatestWindow(sid, chatMountSerial, force = true)
}

internal fun MainPage.openSessionToLatest(sid: String) {
    readingOffsets.remove(sid)
    val same = BrasaVex.currentSession.value == sid
    BrasaVex.openSession(sid)
    // Only an already-open session gets an explicit return here.
    if (same) returnToLatest("drawer-same")
}

/** Show the previous window of rows; at the loaded edge, load older history instead. */
internal fun MainPage.showPreviousWindow() {
    val sid = BrasaVex.currentSession.value ?: return
    val log = BrasaVex.chat.value[sid] ?: return
    val total = log.olderItems.size + log.items.size
    // Int.MAX_VALUE means the window is anchored at the latest row. Otherwise it is clamped, since
    // history can shrink below a stored end.
    val end = if (windowEnd == Int.MAX_VALUE) total else windowEnd.coerceAtMost(total)
    // Example: if CHAT_WINDOW_SIZE were 50, end 120 gives prev 70, and end 30 gives 0.
    val prev = (end - CHAT_WINDOW_SIZE).coerceAtLeast(0)
    // A prev of 0 means the top of the loaded rows is reached, so older history is requested
    // instead of moving the window.
    if (prev > 0) {
        // Clearing lastMirroredItems forces the mirror to rebuild even if the items look
        // unchanged.
        windowEnd = prev; lastMirroredItems = null; mirrorWake.trySend(Unit)
    } else if (log.hasMoreOlder) {
        windowEnd = CHAT_WINDOW_SIZE
        onLoadOlder()
    }
}

internal fun MainPage.showNextWindow() {
    val sid = BrasaVex.currentSession.value ?: return
    val log = BrasaVex.chat.value[sid] ?: return
    val total = log.olderItems.size + log.items.size
    val end = if (windowEnd == Int.MAX_VALUE) total else windowEnd.coerceAtMost(total)
    val next = (end + CHAT_WINDOW_SIZE).coerceAtMost(total)
    // Reaching the end re-anchors the window at the latest row and asks for an align afterwards.
    windowEnd = if (next == total) Int.MAX_VALUE else next
    if (windowEnd == Int.MAX_VALUE) alignAfterWindowChange = true
    lastMirroredItems = null; mirrorWake.trySend(Unit)
}

// 加载旧消息。8s 后兜底清除 loadingOlder，防响应丢失时一直锁住。

internal fun MainPage.onLoadOlder() {
    // One older-history request at a time.
    if (loadingOlder || !hasMoreOlder) return
    loadingOlder = true
    BrasaVex.loadOlderHistory()
    setTimeout(pagerId, 8000) { loadingOlder = false }
}

internal fun MainPage.alignLatestWindow(
    sessionId: String,
    serial: Int,
    force: Boolean = false,
    attempt: Int = 0,
    probeHeight: Float = -1f,
    jumped: Boolean = false,
    restore: Float = -1f
) {
    // attempt 0 starts a new align pass, resetting the jump budget and the log timing origin.
    if (attempt == 0) { alignJumpCount = 0; alignT0 = BrasaVex.nowMs() }
    if (attempt > ALIGN_MAX_ATTEMPTS) {
        if (alignInProgress) { println("[SK] align giveup sid=${sessionId.take(12)} attempt=$attempt"); alignInProgress = false }
        // Even after giving up, the chat is revealed if mount and session still match, so it never
        // stays hidden.
        if (serial == chatMountSerial && BrasaVex.currentSession.value == sessionId) chatRevealed = true
        return
    }
    // The first probe runs on the next tick, and retries are spaced by ALIGN_PROBE_MS.
    setTimeout(pagerId, if (attempt == 0) 0 else ALIGN_PROBE_MS) {
        // The align is stale when the mount changed, the session switched, or a partial window is
        // shown.
        if (serial != chatMountSerial || BrasaVex.currentSession.value != sessionId ||
            windowEnd != Int.MAX_VALUE || !chatContentReady
        ) { alignInProgress = false; return@setTimeout }

        val v = scrollHost() ?: run { alignInProgress = false; return@setTimeout }
        val contentH = v.contentView?.frame?.height ?: 0f
        // A zero or missing frame height falls back to the last height reported by onChatScroll.
        val viewH = (v.frame?.height?.takeIf { it > 0f }) ?: scrollViewH
        println("[SK] align probe sid=${sessionId.take(12)} t=+${BrasaVex.nowMs() - alignT0}ms content=$contentH view=$viewH off=${v.curOffsetY} try=$attempt")
        if (!contentH.isFinite() || !viewH.isFinite()) {
            println("[SK] align skip nonfinite content=$contentH view=$viewH")
            alignInProgress = false
            return@setTimeout
        }
        if (contentH <= 0f || viewH <= 0f) {
            println("[SK] align wait sid=${sessionId.take(12)} content=$contentH view=$viewH try=$attempt")
            // Zero sizes mean not laid out yet. The retry still counts towards ALIGN_MAX_ATTEMPTS.
            alignLatestWindow(sessionId, serial, force, attempt + 1, probeHeight, jumped, restore)
            return@setTimeout
        }
        if (!force && !jumped && v.curOffsetY > 1f) {
            // Not forced and the user is already away from the top: leave the position alone and reveal.
            alignInProgress = false
            chatRevealed = true
            return@setTimeout
        }
        // Example: content 3000 and view 800 give maxY 2200. Content shorter than the view gives
        // 0.
        val maxY = saneOffset((contentH - viewH).coerceAtLeast(0f)) ?: run {
            println("[SK] align skip out-of-range content=$contentH view=$viewH")
            alignInProgress = false
            return@setTimeout
        }
        // A restore offset above 1px targets the saved reading position, clamped to maxY.
        // Following stays off afterwards.
        val restoreTarget = if (restore > 1f) saneOffset(restore.coerceAtMost(maxY)) else null
        val target = restoreTarget ?: maxY
        val stickAfter = restoreTarget == null
        // Before reveal, jump straight to the target (at most 3 times) and probe again.
        if (!chatRevealed && alignJumpCount < 3 && v.curOffsetY < target - 1f) {
            alignJumpCount++
            println("[SK] align jump sid=${sessionId.take(12)} to=$target try=$attempt n=$alignJumpCount")
            alignInProgress = true
            v.setContentOffset(0f, target, animated = false)
            setTimeout(pagerId, ALIGN_PROBE_MS) {
                alignLatestWindow(sessionId, serial, force, attempt + 1, contentH, true, restore)
            }
            return@setTimeout
        }
        // Prefer the last reported scroll offset over the host's probe value.
        val offNow = (if (scrollSeen) saneOffset(lastScrollOffset) else null) ?: v.curOffsetY
        if (maxY > 0f && (!jumped || !ViewportFollow.reachedTarget(offNow, target))) {
            // probeHeight starts at -1, so the first probe of any laid-out content never counts as
            // converged.
            val converged = abs(contentH - probeHeight) <= 1f  // content stable between probes
            // A plain list corrects at once on attempt 0. Otherwise it waits for two probes within
            // 1px of each other.
            if (!converged && (virtualList || attempt > 0)) {
                alignLatestWindow(sessionId, serial, force, attempt + 1, contentH, jumped, restore)
                return@setTimeout
            }
            // Not at the target yet: correct the position and probe again.
            followBottom = stickAfter
            longHistoryFollowActivated = true
            if (!virtualList) {
                v.setContentOffset(0f, target, animated = false)
                alignLatestWindow(sessionId, serial, force, attempt + 1, contentH, true, restore)
                return@setTimeout
            }
            // Virtual list: advance in strides so rows get laid out on the way down.
            alignInProgress = true
            // Before reveal the strides are doubled, so the hidden list reaches the bottom in
            // fewer steps.
            val screens = if (chatRevealed) ALIGN_LIST_STRIDE_SCREENS else ALIGN_LIST_STRIDE_SCREENS * 2f
            val step = (screens * viewH).coerceAtLeast(1f)
            val currentReported = (if (scrollSeen) saneOffset(lastScrollOffset) else null) ?: v.curOffsetY
            // The step never overshoots the target.
            val next = saneOffset((currentReported + step).coerceAtMost(target)) ?: target
            println("[SK] align step sid=${sessionId.take(12)} to=$next max=$maxY step=$attempt")
            v.setContentOffset(0f, next, animated = false)
            setTimeout(pagerId, ALIGN_LIST_STEP_MS) {
                alignLatestWindow(sessionId, serial, force, attempt + 1, contentH, true, restore)
            }
            return@setTimeout
        }
        // Nothing to scroll, or the jump has reached its target: done, reveal.
        followBottom = stickAfter
        longHistoryFollowActivated = true
        chatRevealed = true
        BrasaVex.markStartup("落底显形")
        println("[SK] initial latest sid=${sessionId.take(12)} max=$maxY off=$offNow target=$target try=$attempt")
        alignInProgress = false
    }
}

/** Live bottom: while following the bottom, pin the offset to the current max on the next tick.
 *  force = explicit "return to latest" intent: bypasses the long-history follow gate. */
internal fun MainPage.stickToBottom(src: String, force: Boolean = false) {
    // While the opening align runs, it owns the offset.
    if (alignInProgress) return
    // While a partial window is shown, following waits for longHistoryFollowActivated unless
    // forced.
    if (!force && (canShowPrevious || canShowNext) && !longHistoryFollowActivated) return
    if (followBottom && !stickScheduled) {
        stickScheduled = true
        setTimeout(pagerId, 0) {
            stickScheduled = false
            // Re-checked after the tick because a drag in between may have cleared followBottom.
            if (!followBottom) return@setTimeout
            val v = scrollHost() ?: return@setTimeout
            val contentH = v.contentView?.frame?.height ?: 0f
            val viewH = (v.frame?.height?.takeIf { it > 0f }) ?: scrollViewH
            if (contentH <= 0f || viewH <= 0f) return@setTimeout   // not mounted yet
            val maxY = saneOffset(ViewportFollow.maxY(contentH, viewH)) ?: return@setTimeout
            val off = saneOffset(v.curOffsetY) ?: return@setTimeout
            // Overscroll is not arrival: an offset stranded past the new bottom is pulled back too.
            if (ViewportFollow.overscrolled(off, maxY) || (maxY > 0f && maxY - off > 1f)) {
                println("[SK] stick($src) max=$maxY off=$off force=$force")
                v.setContentOffset(0f, maxY, animated = false)  // 即时写位移
            }
        }
    }
}

/**
 * Measure the seat and the chat viewport, track viewport height and bottom inset changes, and
 * re-stick to the bottom when the user was at the bottom and either of them changed.
 * restick = false only measures and logs.
 */
internal fun MainPage.checkChatViewport(src: String, restick: Boolean = true) {
    val v = scrollHost() ?: run {
        if (!restick) println("[SK] vp $src bail=noHost")
        return
    }

    val seat = seatRef?.view?.frame?.height ?: 0f
    // A zero seat height keeps the previous seatH.
    if (seat > 0f && seat != seatH) {
        println("[SK] viewport seat h=$seat")
        seatH = seat
    }

    val viewH = v.frame?.height ?: 0f
    if (viewH <= 0f) {
        if (!restick) println("[SK] vp $src bail=viewH=$viewH")
        return
    }
    val contentH = v.contentView?.frame?.height ?: 0f
    val maxY = saneOffset(ViewportFollow.maxY(contentH, viewH)) ?: run {
        if (!restick) println("[SK] vp $src bail=contentH=$contentH")
        return
    }
    val off = saneOffset(v.curOffsetY) ?: run {
        if (!restick) println("[SK] vp $src bail=off=${v.curOffsetY}")
        return
    }
    // Prefer the last reported scroll offset over the host's value.
    val realOff = saneOffset(if (scrollSeen) lastScrollOffset else off) ?: off
    val changed = ViewportFollow.viewportChanged(viewportH, viewH)
    val inset = chatBottomInset()
    // Inset jitter of 1px or less is not treated as a change.
    val insetChanged = abs(inset - lastInset) > 1f
    lastInset = inset
    // The previous at-bottom state must be read before it is overwritten. After a resize the live
    // offset may no longer be at the bottom.
    val wasAtBottom = viewportAtBottom
    viewportH = viewH
    viewportAtBottom = ViewportFollow.atBottom(realOff, maxY)
    if (!restick) println("[SK] vp $src h=$viewH content=$contentH max=$maxY off=$off real=$realOff inset=$inset liveAtBottom=$viewportAtBottom prevAtBottom=$wasAtBottom changed=$changed insetChanged=$insetChanged")
    if (restick && ViewportFollow.shouldRestick(wasAtBottom, changed || insetChanged)) {
        println("[SK] viewport $src h=$viewH changed=$changed inset=$inset -> restick")
        restickToViewport(src)
    }
}

/**
 * Pin the live bottom after a viewport change (composer reflow / keyboard): starts a new
 * restick generation and steps towards the bottom in strides until it lands.
 */
internal fun MainPage.restickToViewport(src: String) {
    if (alignInProgress) return  // the opening align steps own the viewport
    if (!chatRevealed) return
    val sid = BrasaVex.currentSession.value ?: return
    // Bumping the serial makes any pending steps from an older generation return on their next
    // run.
    restickSerial++
    val gen = restickSerial
    // Short grace so programmatic scroll events don't clear followBottom; a real drag cancels it.
    restickUntilMs = BrasaVex.nowMs() + RESTICK_STEP_GRACE_MS
    followBottom = true
    println("[SK] restick($src) start sid=${sid.take(8)} mount=$chatMountSerial")
    restickStep(src, gen, sid, chatMountSerial, 0)
}

internal fun MainPage.invalidateScrollTasks(reason: String) {
    // Pending restick steps stop, and the grace window closes, so scroll events update
    // followBottom again.
    restickSerial++; restickUntilMs = 0L
    println("[SK] scroll tasks invalidated ($reason)")
}

internal fun MainPage.restickStep(src: String, gen: Int, sid: String, mount: Int, attempt: Int, padRounds: Int = 0) {
    // A stale generation exits silently, because a newer restick or a drag has taken over.
    if (!pageAlive || gen != restickSerial) return
    if (BrasaVex.currentSession.value != sid || chatMountSerial != mount) {
        println("[SK] restick($src) abort (session/mount changed)"); return
    }
    // Every step re-opens the grace window; a drag in onChatScroll clears it.
    restickUntilMs = BrasaVex.nowMs() + RESTICK_STEP_GRACE_MS
    if (attempt >= RESTICK_MAX_STEPS) {
        // Out of steps: if a small gap to the bottom remains, pad the tail by it and run one more round.
        val residual = max(0f, restickLastMaxY - restickLastOff)
        // Example: maxY 2000 with the last offset 1990 pads the tail by 10, then restarts the
        // steps from attempt 0.
        if (padRounds < 1 && residual >= 1f && residual <= MAX_TAIL_PAD) {
            chatTailPad = residual
            println("[SK] restick($src) pad=$residual (round ${padRounds + 1})")
            restickStep(src, gen, sid, mount, 0, padRounds + 1)
        } else println("[SK] restick($src) give up after $attempt steps resid=$residual")
        return
    }
    val v = scrollHost() ?: return
    val contentH = v.contentView?.frame?.height ?: 0f
    val viewH = (v.frame?.height?.takeIf { it > 0f }) ?: scrollViewH
    // Not laid out: the restick ends here without scheduling another step.
    if (contentH <= 0f || viewH <= 0f) return
    val maxY = saneOffset(ViewportFollow.maxY(contentH, viewH)) ?: return
    val hostOff = saneOffset(v.curOffsetY) ?: 0f
    // Prefer the last reported scroll offset over the host's value.
    val off = (if (scrollSeen) saneOffset(lastScrollOffset) else null) ?: hostOff
    restickLastMaxY = maxY; restickLastOff = off
    // Landing requires being within reach of maxY and not past it.
    if (!ViewportFollow.overscrolled(off, maxY) && ViewportFollow.reachedTarget(off, maxY)) {
        println("[SK] restick($src) landed off=$off max=$maxY step=$attempt")
        return
    }
    // Each step moves RESTICK_STRIDE_SCREENS viewport heights, at least 1px, capped at maxY.
    val stride = (RESTICK_STRIDE_SCREENS * viewH).coerceAtLeast(1f)
    val next = saneOffset((off + stride).coerceAtMost(maxY)) ?: maxY
    println("[SK] restick($src) off=$off -> $next max=$maxY step=$attempt")
    v.setContentOffset(0f, next, animated = false)
    setTimeout(pagerId, ALIGN_LIST_STEP_MS) { restickStep(src, gen, sid, mount, attempt + 1, padRounds) }
}

/**
 * Keyboard height handler (0 on hide). Clears the tail pad when the keyboard hides, samples
 * whether the chat was at the bottom before applying the new height, and re-sticks if it was.
 */
internal fun MainPage.onKeyboardHeightChanged(h: Float) {
    val prev = keyboardHeight
    // Repeated reports of the same height are ignored.
    if (h == prev) return
    // Hiding the keyboard drops the tail pad added by restick.
    if (h == 0f && chatTailPad != 0f) chatTailPad = 0f
    // Refresh viewportAtBottom from live geometry before the new keyboard height is applied.
    checkChatViewport("kb:pre", restick = false)
    // Either signal is enough, so a follow intent survives a geometry sample that bailed early.
    val wasAtBottom = viewportAtBottom || followBottom
    println("[SK] kb h=$h wasAtBottom=$wasAtBottom vpH=$viewportH")
    // Set only after the at-bottom state was sampled against the old height.
    keyboardHeight = h
    if (wasAtBottom) restickToViewport("kb")
    // Scrolled up: leave the position alone.
}
