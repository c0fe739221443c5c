/*
 * Builds the chat composer for MainPage: the draft input, the attachment, queue and reference
 * strips, and a tool row with upload, model and effort, a context ring, mic and send controls.
 * Each draft edit goes through handleDraftChange, which stores the text and starts or clears a
 * reference search based on the trailing @-query. Voice input runs in numbered rounds.
 * startVoiceInput bumps voiceSession and tags every bridge callback with that stamp, and
 * applyVoiceUi drops events whose stamp no longer matches. finishVoiceInput and discardVoiceInput
 * end a round, and a watchdog unlocks the UI if the final transcript never arrives. doSend checks
 * emptiness, length, image count and whether the send was accepted before it clears the draft.
 */
package com.brasavex.app.ui

import com.brasavex.app.BrasaVex
import com.brasavex.app.dismissFailedUpload
import com.brasavex.app.setUploadError
import com.brasavex.app.VoiceUi
import com.brasavex.app.i18n.Tr
import com.brasavex.app.model.TextMetrics
import com.brasavex.app.model.VoiceEngine
import com.brasavex.app.model.VoiceLang
import com.brasavex.app.platform.InputBridge
import com.brasavex.app.platform.platformIsOhos
import com.brasavex.app.platform.VoiceRequest
import com.brasavex.app.session.MAX_PENDING_IMAGES
import com.brasavex.app.session.imageCapMessage
import com.tencent.kuikly.core.base.Animation
import com.tencent.kuikly.core.base.Border
import com.tencent.kuikly.core.base.BorderStyle
import com.tencent.kuikly.core.base.BoxShadow
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.directives.velse
import com.tencent.kuikly.core.layout.FlexAlign
import com.tencent.kuikly.core.layout.FlexDirection
import com.tencent.kuikly.core.layout.FlexJustifyContent
import com.tencent.kuikly.core.timer.setTimeout
import com.tencent.kuikly.core.views.Input
import com.tencent.kuikly.core.views.TextArea
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/** 输入框行高倍数：高度 = 换行数 × 字号 × 倍数。 */
const val INPUT_LINE_FACTOR = 1.35f

/**
 * Timeout for the finish watchdog, 150000 ms, which is 150 seconds after the user taps finish.
 */
private const val VOICE_FINISH_WATCHDOG_MS = 150000

/**
 * Lights dot i of a segments-dot ring from contextPercent, using ceiling division so any non-zero
 * usage lights at least one dot. With 28 segments, 1% gives (28+99)/100 = 1 lit dot, 50% gives
 * (1400+99)/100 = 14 and 100% gives 28. Lit dots turn danger at 80% or more, warn at 50% or more
 * and ok below that. Unlit dots use borderL2.
 */
internal fun MainPage.contextDotColor(i: Int, segments: Int): Color {
    val pct = contextPercent.coerceIn(0, 100)
    val filled = if (pct <= 0) 0 else ((pct * segments + 99) / 100).coerceAtLeast(1)
    val on = when {
        pct >= 80 -> th.danger
        pct >= 50 -> th.warn
        pct > 0 -> th.ok
        else -> th.borderL3
    }
    return if (i < filled) on else th.borderL2
}


/**
 * Estimates the input height from the number of wrapped lines at body font size. It uses the main
 * width minus 48 as the text width. The result is clamped to the same 34..132 range as the
 * minHeight and maxHeight attributes, so an empty or one-line draft sits at 34 and long drafts
 * stop growing at 132.
 */
internal fun MainPage.draftInputHeight(): Float {
    val textWidth = mainWNow() - 48f
    val wrapped = TextMetrics.wrappedLines(draft, Sk.FONT_BODY, textWidth)
    // TextArea 不支持 lines，但仍沿用同一 34..132 高度换算。
    return (wrapped * Sk.FONT_BODY * INPUT_LINE_FACTOR).coerceIn(34f, 132f)
}

private fun MainPage.handleDraftChange(text: String) {
    draft = text
    val query = text.substringAfterLast('@', "")
    if (text.contains('@') && query.isNotEmpty() && !query.contains(' ') && query.length <= 24) {
        BrasaVex.searchReferences(query)
    } else {
        BrasaVex.clearReferences()
    }
}

/**
 * Picks TextArea on OHOS and Input elsewhere. The two branches are identical except that Input
 * also gets lines(6). Return sends only a non-blank draft.
 */
private fun MainPage.draftInput(): ViewContainer<*, *>.() -> Unit = if (platformIsOhos()) {
    {
        TextArea {
            // Registers draftInputSetter so setDraftInputText can push text into the native view.
            // It also seeds a newly created view with any existing draft so the visible text
            // matches draft.
            ref { draftInputSetter = { s -> it.view?.setText(s) }; if (draft.isNotEmpty()) it.view?.setText(draft) }
            attr {
                flex(1f); minHeight(34f); maxHeight(132f); height(draftInputHeight())
                fontSize(Sk.FONT_BODY); returnKeyTypeSend()
                placeholder(Tr.t(if (isRunning) "composer.placeholderRunning" else "composer.placeholder"))
                placeholderColor(th.labelCaption); color(th.labelPrimary); backgroundColor(Color(0)); margin(left = 4f, right = 4f)
            }
            event {
                textDidChange { event -> handleDraftChange(event.text) }
                keyboardHeightChange { event -> onKeyboardHeightChanged(event.height) }
                inputReturn { if (draft.isNotBlank()) doSend() }
            }
        }
    }
} else {
    {
        Input {
            ref { draftInputSetter = { s -> it.view?.setText(s) }; if (draft.isNotEmpty()) it.view?.setText(draft) }
            attr {
                flex(1f); lines(6); minHeight(34f); maxHeight(132f); height(draftInputHeight())
                fontSize(Sk.FONT_BODY); returnKeyTypeSend()
                placeholder(Tr.t(if (isRunning) "composer.placeholderRunning" else "composer.placeholder"))
                placeholderColor(th.labelCaption); color(th.labelPrimary); backgroundColor(Color(0)); margin(left = 4f, right = 4f)
            }
            event {
                textDidChange { event -> handleDraftChange(event.text) }
                keyboardHeightChange { event -> onKeyboardHeightChanged(event.height) }
                inputReturn { if (draft.isNotBlank()) doSend() }
            }
        }
    }
}

/** 底部输入条：附件 chips、附件硬拦截错误、输入框主体、工具行。 */
internal fun MainPage.renderComposer(): ViewContainer<*, *>.() -> Unit = {
    View {
        // seatRef keeps a handle to the whole composer container.
        ref { seatRef = it }
        attr {
            width(mainWNow()); backgroundColor(th.bgBase)
            padding(8f, 12f, 10f, 12f)
            // 键盘安全垫：absolute 钉在底部，高度上限钳制为页面高度的 85%。
            absolutePosition(bottom = keyboardHeight.coerceIn(0f, pagerData.pageViewHeight * 0.85f))
            flexDirection(FlexDirection.COLUMN)
        }
        // The chip row appears while any attachment is ready, still uploading or failed.
        vif({ attachObs.isNotEmpty() || uploadingNames.isNotEmpty() || failedUploadNames.isNotEmpty() }) { renderAttachChips()() }
        vif({ attachError.isNotEmpty() }) { Text { attr { text(attachError); fontSize(Sk.FONT_CAPTION); color(th.danger); margin(left = 4f, bottom = 6f) } } }
        vif({ fileHint.isNotEmpty() }) { Text { attr { text(fileHint); fontSize(Sk.FONT_CAPTION); color(th.labelSecondary); margin(left = 4f, bottom = 6f) } } }
        // Passes an empty session id when no session is current.
        vif({ queueItems.isNotEmpty() }) { renderQueueStrip(BrasaVex.currentSession.value ?: "")() }
        // When a reference is picked, everything from the last '@' onward is replaced by its
        // mention plus a trailing space, or by its id when the mention is empty. For example, "ask
        // @bo" with mention "@bob" becomes "ask @bob ". With no '@', the text is appended. The new
        // text goes to both draft and the native view, and then the suggestions are cleared.
        renderRefStrip {
            val inserted = if (it.mention.isNotEmpty()) "${it.mention} " else it.id
            val base = draft; val at = base.lastIndexOf('@')
            val next = (if (at >= 0) base.substring(0, at) else base) + inserted
            draft = next; setDraftInputText(next); BrasaVex.clearReferences()
        }()
        View {
            attr {
                flexDirection(FlexDirection.COLUMN)
                backgroundColor(th.inputMajor); borderRadius(22f); hairline(th.borderL2); boxShadow(BoxShadow(0f, 4f, 16f, Color(0x08000000)))
                padding(6f, 8f, 6f, 8f)
            }
            // draftInput() returns a builder lambda; the second () applies it to this container.
            draftInput()()
            View { // 工具行：+ 额度环 … 模型档位 麦克风 发送
                attr { flexDirection(FlexDirection.ROW); alignItems(FlexAlign.CENTER); margin(top = 2f, left = 2f, right = 2f) }
                View {
                    attr { width(48f); height(48f); justifyContent(FlexJustifyContent.CENTER); alignItems(FlexAlign.CENTER) }
                    event { click { pickAndUpload() } }
                    View { attr { width(34f); height(34f); borderRadius(17f); border(Border(1f, BorderStyle.SOLID, th.borderL3)); justifyContent(FlexJustifyContent.CENTER); alignItems(FlexAlign.CENTER) }
                        icon("plus", th.labelSecondary, 18f) }
                }
                View { attr { flex(1f) } }
                View {
                    attr { flexDirection(FlexDirection.ROW); alignItems(FlexAlign.CENTER); padding(6f, 8f, 6f, 6f) }
                    event { click { openEffortPicker() } }
                    Text { attr { text(modelChipText.ifEmpty { Tr.t("composer.model") }); fontSize(Sk.FONT_CAPTION); color(th.labelSecondary); lines(1); textOverFlowTail(); maxWidth(120f) } }
                    Text { attr { text(modelEffortText.ifEmpty { Tr.t("composer.effortDefault") }); fontSize(Sk.FONT_CAPTION); color(th.labelCaption); margin(left = 4f) } }
                    icon(if (sheetUi.open && sheetUi.kind == "effort") "chevron_up" else "chevron_down", th.labelCaption, 12f)
                }
                View {
                    attr { width(48f); height(48f); justifyContent(FlexJustifyContent.CENTER); alignItems(FlexAlign.CENTER) }
                    event { click { openContextSheet() } }
                    View {
                        attr { width(26f); height(26f); justifyContent(FlexJustifyContent.CENTER); alignItems(FlexAlign.CENTER) }
                        // Lays 28 dots of size 3.8 on a radius-10 circle centred at (13,13) in the
                        // 26x26 box. The angle starts at -π/2, so dot 0 is at the top, sitting at
                        // top 1.1 and left 11.1. Indices then run clockwise, which makes the lit
                        // portion fill clockwise from the top.
                        val n = 28; val r = 10f; val dot = 3.8f
                        for (i in 0 until n) {
                            val ang = 2.0 * PI * i / n - PI / 2
                            View {
                                attr {
                                    absolutePosition(top = (r * sin(ang)).toFloat() + 13f - dot / 2f, left = (r * cos(ang)).toFloat() + 13f - dot / 2f)
                                    width(dot); height(dot); borderRadius(dot / 2f); backgroundColor(contextDotColor(i, n))
                                }
                            }
                        }
                    }
                }
                // Tapping the mic while a voice round is active does nothing.
                iconButton(
                    onClick = { if (!voiceActive) startVoiceInput() },
                    size = 48f
                ) { skIcon("mic", th.labelSecondary, 26f)() }
                View { // 发送键：底色与图标色跟随可点态。
                    attr { width(48f); height(48f); justifyContent(FlexJustifyContent.CENTER); alignItems(FlexAlign.CENTER) }
                    // The same button stops the running request or sends, depending on isRunning.
                    event { click { if (isRunning) BrasaVex.cancelCurrent() else doSend() } }
                    View {
                        attr {
                            width(40f); height(40f); borderRadius(20f)
                            // The button is ink while running, grey when there is neither text nor
                            // a ready attachment, and brand colour otherwise. Tapping the grey
                            // state still calls doSend, which returns early.
                            backgroundColor(
                                if (isRunning) th.ink
                                else if (draft.isBlank() && attachObs.isEmpty()) th.borderL3
                                else th.brand
                            )
                            // Animates only the colour change tied to isRunning, over 0.1 s.
                            animate(Animation.easeInOut(0.1f), isRunning)
                            justifyContent(FlexJustifyContent.CENTER); alignItems(FlexAlign.CENTER)
                        }
                        vif({ isRunning }) { icon("stop", Color.WHITE, 18f) }
                        velse { icon("send", if (draft.isBlank() && attachObs.isEmpty()) th.labelTertiary else Color.WHITE, 22f) }
                    }
                }
            }
        }
    }
}

/**
 * Wraps content in a circular, centred tap target of the given size.
 */
private fun ViewContainer<*, *>.iconButton(
    onClick: () -> Unit,
    size: Float = 34f,
    content: ViewContainer<*, *>.() -> Unit
) {
    View {
        attr { width(size); height(size); borderRadius(size / 2f); justifyContent(FlexJustifyContent.CENTER); alignItems(FlexAlign.CENTER) }
        event { click { onClick() } }
        content()
    }
}

/** 附件 chips，排在输入框上方。 */
internal fun MainPage.renderAttachChips(): ViewContainer<*, *>.() -> Unit =
    { pendingAttachments()() }

/** 选择文件并加入当前会话的上传队列；无会话时只提示错误。 */
internal fun MainPage.pickAndUpload() {
    // The session id is captured before the picker opens, so picked files queue to the session
    // that was current when the user tapped. With no session, only an error is shown.
    val sid = BrasaVex.currentSession.value ?: run { attachError = Tr.t("composer.errorNoSession"); return }
    attachError = ""
    InputBridge.pickFiles(true, { files ->
        println("[SK] picked ${files.size} file(s) -> queue upload")
        BrasaVex.queueUpload(sid, files)
    }, { msg -> BrasaVex.setUploadError(msg) })
}

internal fun MainPage.retryFailedUploads() {
    val sid = BrasaVex.currentSession.value ?: run { attachError = Tr.t("composer.errorNoSession"); return }
    // Collapses the expanded attachment view before retrying the failed uploads for the current
    // session.
    attachExpanded = false
    BrasaVex.retryFailedUploads(sid)
}

internal fun MainPage.dismissFailedUpload(name: String) {
    BrasaVex.dismissFailedUpload(name)
}

// ---- 语音输入：转写填入草稿供编辑后发送，不自动发 ----
/** 开始语音输入。每调用一次开一轮新语音 session（voiceSession 自增，作废旧回调）。
 *  端侧不可用时，OnDevice/Hybrid 直接报错，绝不回落云端。 */
internal fun MainPage.startVoiceInput() {
    // On re-entry, the in-flight round is discarded on the bridge first. The voiceSession
    // increment below then voids its callbacks.
    if (voiceActive) { println("[SK] voice 重入：丢弃在途轮后再开新轮"); InputBridge.discardVoice() }
    attachError = ""
    voiceText = ""; voiceError = ""; voiceFinishing = false; voiceUploading = false; voiceLevel = 0f
    voiceActive = true
    // Every callback in this round carries this stamp, so applyVoiceUi can tell them apart from
    // those of older rounds.
    val stamp = ++voiceSession
    voiceStartedAt = BrasaVex.nowMs(); voiceLastEventAt = voiceStartedAt
    println("[SK] voice start requested stamp=$stamp")
    scheduleVoiceAnim(stamp)
    val s = BrasaVex.settings.value
    // 端侧不可用时 OnDevice/Hybrid 不回落云端
    val onDeviceOk = InputBridge.onDeviceVoiceAvailable()
    if (!onDeviceOk && (s.voiceEngine == VoiceEngine.OnDevice || s.voiceEngine == VoiceEngine.Hybrid)) {
        println("[SK] voice blocked: engine=${s.voiceEngine} on-device unavailable (不回落云端)")
        // The block is reported through pushVoiceUi with the current stamp, so applyVoiceUi
        // handles it like any other failure. voiceActive stays true, so the error can be shown.
        BrasaVex.pushVoiceUi(VoiceUi.Failed(stamp, Tr.t("composer.errorVoiceBlock"))); return
    }
    val engine = when (s.voiceEngine) {
        VoiceEngine.OnDevice -> "ondevice"
        VoiceEngine.Service -> "service"
        VoiceEngine.System -> "system"
        VoiceEngine.Hybrid -> "hybrid"
    }
    // 仅对适用的引擎传语种 tag
    val lang = if (VoiceLang.appliesTo(s.voiceEngine)) s.voiceLang.tag else ""
    println("[SK] voice engine=${s.voiceEngine} -> $engine (onDeviceOk=$onDeviceOk)")
    InputBridge.startVoice(
        VoiceRequest(langTag = lang, engine = engine, endpoint = s.asrEndpoint, key = s.asrKey),
        onUploading = { BrasaVex.pushVoiceUi(VoiceUi.Uploading(stamp)) },
        onPartial = { t -> BrasaVex.pushVoiceUi(VoiceUi.Partial(stamp, t)) },
        onFinal = { t -> BrasaVex.pushVoiceUi(VoiceUi.Final(stamp, t)) },
        onError = { msg -> BrasaVex.pushVoiceUi(VoiceUi.Failed(stamp, msg)) },
        onLevel = { v -> BrasaVex.pushVoiceUi(VoiceUi.Level(stamp, v.toFloat())) }
    )
}

/** 结束中的兜底：超时仍未收到结果就解锁界面。丢弃语音会自增 voiceSession，
 *  旧轮的兜底随之作废。 */
private fun MainPage.scheduleVoiceFinishWatchdog(stamp: Int) {
    // After 150 s, this only acts if the page is alive, the round is unchanged and it is still
    // active and finishing. A discard bumps voiceSession and a hidden overlay clears voiceActive,
    // and either one turns the callback into a no-op. It clears the waiting flags and shows a
    // timeout error, but leaves voiceActive set.
    setTimeout(pagerId, VOICE_FINISH_WATCHDOG_MS) {
        if (pageAlive && voiceSession == stamp && voiceActive && voiceFinishing) {
            println("[SK] voice finish watchdog fired (no result in ${VOICE_FINISH_WATCHDOG_MS}ms)")
            voiceFinishing = false
            voiceUploading = false
            attachError = Tr.t("composer.errorVoiceTimeout")
        }
    }
}

/** 结束中隐藏语音浮层：识别继续，结果仍按 stamp 回填。 */
internal fun MainPage.hideVoiceOverlayWhileFinishing() {
    // Only applies while finishing. voiceSession is left unchanged, so a later Final still passes
    // the stamp check and is added to the draft.
    if (!voiceFinishing) return
    println("[SK] voice overlay hidden while finishing (recognition continues)")
    voiceActive = false
    voiceUploading = false
}

internal fun MainPage.applyVoiceUi(event: VoiceUi) {
    // Events from a discarded or replaced round are dropped here.
    if (event.stamp != voiceSession) {
        println("[SK] voice ui ${event::class.simpleName} dropped (stamp ${event.stamp} != ${voiceSession})")
        return
    }
    // Every accepted event refreshes voiceLastEventAt, including level updates.
    voiceLastEventAt = BrasaVex.nowMs()
    when (event) {
        is VoiceUi.Uploading -> voiceUploading = true
        is VoiceUi.Level -> voiceLevel = event.value
        is VoiceUi.Partial -> voiceText = event.text
        is VoiceUi.Final -> {
            voiceActive = false; voiceUploading = false; voiceFinishing = false; voiceLevel = 0f
            val t = event.text; voiceText = ""
            // A non-blank transcript is appended after a space. For example, draft "hello" plus
            // "world" becomes "hello world". A blank result leaves the draft unchanged.
            if (t.isNotBlank()) { draft = if (draft.isBlank()) t else "$draft $t"; setDraftInputText(draft) }
        }
        is VoiceUi.Failed -> { voiceUploading = false; voiceFinishing = false; voiceError = event.message }
    }
    // 摘要日志：仅在浮层活跃、有错误或终态/上传事件时记录
    if (voiceActive || voiceError.isNotEmpty() || event is VoiceUi.Final || event is VoiceUi.Failed || event is VoiceUi.Uploading)
        println("[SK] voice ui ${event::class.simpleName} active=$voiceActive err=${voiceError.isNotEmpty()} draft=${draft.length}")
}

/** 点「完成」：停录，等最终转写回调（超时由 scheduleVoiceFinishWatchdog 兜底）。丢弃不走这里——走 discardVoiceInput。 */
internal fun MainPage.finishVoiceInput() {
    // Ignores taps when no round is active or the round is already finishing, so only one stop and
    // one watchdog are issued per round.
    if (!voiceActive || voiceFinishing) return
    voiceFinishing = true
    println("[SK] voice finish tapped -> waiting final")
    InputBridge.stopVoice()
    scheduleVoiceFinishWatchdog(voiceSession)
}

/** 点「取消」：丢弃，不回填草稿，并作废在途回调（applyVoiceUi 按 voiceSession 校验）。 */
internal fun MainPage.discardVoiceInput() {
    // The increment happens before the bridge discard, so any callback that races in afterwards
    // already fails the stamp check.
    voiceSession += 1 // 作废在途回调
    println("[SK] voice discard tapped -> results voided")
    InputBridge.discardVoice()
    voiceActive = false; voiceText = ""; voiceError = ""; voiceFinishing = false; voiceUploading = false; voiceLevel = 0f
}

/** 显式“退出语音”：取消录音，不回填草稿。 */
internal fun MainPage.exitVoiceOverlay() = discardVoiceInput()

/** 发送当前草稿+已结牌附件。 */
internal fun MainPage.doSend() {
    // Checks run in this order: empty, too long, image cap, then acceptance. The draft is kept
    // whenever any check fails.
    val text = draft.trim()
    val paths = attachObs.toList()
    if (text.isEmpty() && paths.isEmpty()) return
    if (text.length > MAX_PROMPT_CHARS) {
        attachError = Tr.f("composer.errorTooLong", text.length.toString(), MAX_PROMPT_CHARS.toString(), "650")
        println("[SK] send blocked too long len=${text.length}")
        return
    }
    val pendingImages = BrasaVex.pendingImageCount()
    // The send is blocked only when the pending image count exceeds MAX_PENDING_IMAGES; reaching
    // the limit exactly still passes.
    if (pendingImages > MAX_PENDING_IMAGES) {
        attachError = imageCapMessage(pendingImages)
        imageCapShown = true
        println("[SK] send blocked image cap ${pendingImages}/20")
        return
    }
    // 发送未被接受时保留草稿。
    val accepted = BrasaVex.sendPrompt(text, paths)
    if (!accepted) {
        // The error is chosen by whether a session exists at all: no session is reported as such,
        // otherwise a connection error is shown.
        attachError = if (BrasaVex.currentSession.value == null) Tr.t("composer.errorNoSession")
        else Tr.t("composer.errorNotConnected")
        println("[SK] send not accepted -> draft kept len=${text.length}")
        return
    }
    // Clears both the native view and draft, and only after the send was accepted.
    setDraftInputText(""); draft = ""
}
