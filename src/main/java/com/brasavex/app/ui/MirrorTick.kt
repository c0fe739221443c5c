package com.brasavex.app.ui

import com.brasavex.app.ActionUi
import com.brasavex.app.BrasaVex
import com.brasavex.app.consumeUploadError
import com.brasavex.app.model.ChatDisplay
import com.brasavex.app.model.ChatLog
import com.brasavex.app.model.ConnStateUi
import com.brasavex.app.model.CountsForm
import com.brasavex.app.model.EffortPreference
import com.brasavex.app.model.MessageItem
import com.brasavex.app.model.PaneLayout
import com.brasavex.app.model.StripModel
import com.brasavex.app.model.ThemeMode
import com.brasavex.app.model.TodoForm
import com.brasavex.app.model.ToolState
import com.brasavex.app.model.TurnProcesses
import com.brasavex.app.platform.DeviceTier
import com.brasavex.app.platform.FileIntake
import com.brasavex.app.platform.OverlayBack
import com.brasavex.app.platform.SplashHost
import com.brasavex.app.platform.applySystemBars
import com.brasavex.app.platform.deviceTier
import com.brasavex.app.platform.isSystemDark
import com.brasavex.app.protocol.obj
import com.brasavex.app.protocol.str
import com.brasavex.app.session.MAX_PENDING_IMAGES
import com.brasavex.app.session.imageCapMessage
import com.tencent.kuikly.core.reactive.collection.ObservableList
import com.tencent.kuikly.core.timer.setTimeout
import kotlin.time.TimeSource

/** 每次 tick 把 BrasaVex 全局状态镜像到页面状态，值变化才赋值 */
internal fun MainPage.mirror() {
    // Only the first call records this startup mark, and nothing in this file resets the flag.
    if (!firstMirrorMarked) {
        firstMirrorMarked = true
        BrasaVex.markStartup("首帧镜像")
    }
    // phase
    val cs = BrasaVex.connState.value
    // Phase codes are 0 NeedLogin, 1 Connecting, 2 Ready and 3 Error; every later step compares
    // against these numbers and against lastPhase.
    phase = when (cs) {
        is ConnStateUi.NeedLogin -> 0
        is ConnStateUi.Connecting -> 1
        is ConnStateUi.Ready -> 2
        is ConnStateUi.Error -> 3
    }

    // 深链接：Ready 后处理；自测：拿到当前 session 后再运行
    if (phase == 2) {
        // This block does not clear pendingDeepLink itself, so the link is passed to
        // handleDeepLink on every Ready tick while the field stays non-null.
        val link = pendingDeepLink
        if (link != null) handleDeepLink(link, pendingDeepLinkText)
    }
    if (phase == 2 && BrasaVex.currentSession.value != null) {
        // The field is cleared before runSelfTest, so the test starts only once even if the run
        // fails.
        val t = pendingSelfTest
        if (t != null) { pendingSelfTest = null; runSelfTest(t) }
    }

    // 退出登录：phase 跳回 0 时清空会话相关的本地状态
    if (phase == 0 && lastPhase != 0) {
        // This block runs on the tick phase enters 0 from any other value, including the first
        // tick where lastPhase is -1, so a cold start at login gets the same reset.
        longHistoryFollowActivated = false
        alignAfterWindowChange = false
        windowSession = null
        windowEnd = Int.MAX_VALUE
        canShowPrevious = false
        canShowNext = false
        chatContentReady = false
        // Bumping the serial voids any pending mount callback scheduled below, because that
        // callback compares its captured serial.
        chatMountSerial += 1
        alignInProgress = false
        drawerOpen = false
        drawerMounted = false
        drawerVel = 0f
        stripSheetOpen = false
        childParentSession = ""
        showFileBrowser = false
        producedSheetOpen = false
        // 文件浏览状态不跨账号：递增请求序号使旧回调失效，取消在途请求并清空列表
        fileListRequest += 1L
        fileListJob?.cancel()
        fileListJob = null
        fileListLoading = false
        fileRows.diffUpdate(emptyList())
        // closeFilePreview is called only when some preview state or job exists.
        if (previewState != null || previewJob != null || previewToken != null) closeFilePreview()
        draft = ""
        password = ""
        // The login card is rebuilt as phase turns 0 and its ref has already put the old password
        // back in the field; the field is emptied with the cache.
        runCatching { passRef.view?.setText("") }
        // runCatching keeps an absent or failing view from aborting the rest of the tick.
        attachError = ""
        thumbsMap = emptyMap()
        discardVoiceInput()
        // 首帧（lastPhase=-1）不清本次启动的自测与深链接
        if (lastPhase != -1) { pendingSelfTest = null; pendingDeepLink = null; pendingDeepLinkText = null }
    }
    // 进入 Ready 时复位键盘高度
    if (phase == 2 && lastPhase != 2) keyboardHeight = 0f
    // lastPhase must be updated after every transition check above; moving it earlier would make
    // those checks never see a change.
    lastPhase = phase
    // connError is written only in Error, so the last reason stays in place after the state leaves
    // Error.
    if (cs is ConnStateUi.Error) connError = cs.reason

    // 当前会话 id 镜像到页面
    val curSid = BrasaVex.currentSession.value ?: ""
    // The empty string stands for "no current session" here and in the checks below.
    if (curSid != currentSessionId) currentSessionId = curSid

    // 文件分享 intake：已就绪且有当前会话时排空，加入上传队列
    if (phase == 2 && curSid.isNotEmpty() && cs is ConnStateUi.Ready) {
        // Intake drains only when a session exists to attach files to. Files go to queueUpload
        // with either the batch note or a count hint, and a note with no files is still shown.
        val batch = FileIntake.drain(BrasaVex.username)
        if (batch.files.isNotEmpty()) {
            BrasaVex.queueUpload(curSid, batch.files)
            showFileHint(if (batch.note.isEmpty()) "已加入 ${batch.files.size} 个附件" else batch.note)
        } else if (batch.note.isNotEmpty()) {
            showFileHint(batch.note)
        }
    }

    // action：非 Idle 且 sheet 与工作区对话框都未打开时消费
    if (BrasaVex.action.value != ActionUi.Idle && !sheetUi.open && !workspaceUi.dialogOpen) BrasaVex.consumeAction()

    // 顶栏标题：当前会话的展示名；无当前会话时显示品牌名
    val sess = BrasaVex.sessions.value.find { it.sessionId == curSid }
    val logTitle = BrasaVex.chat.value[curSid]?.title ?: ""
    // The title falls back in order. If the session title is blank but the chat log title is
    // "Foo", the bar shows "Foo". A known session with both titles blank gets the new-session
    // label.
    val newTitle = when {
        curSid.isEmpty() -> "BrasaVex"
        !sess?.title.isNullOrBlank() -> sess!!.title
        logTitle.isNotBlank() -> logTitle
        sess != null -> "新会话"
        else -> "BrasaVex"
    }
    if (currentTitle != newTitle) currentTitle = newTitle

    // 顶栏 cwd
    if (BrasaVex.hostCwd != cwd) cwd = BrasaVex.hostCwd

    // The drawer state is logged only when it changes, not every tick.
    if (drawerOpen != lastLoggedDrawerOpen) {
        lastLoggedDrawerOpen = drawerOpen
        println("[SK] drawerOpen=$drawerOpen running=$isRunning")
    }

    // 返回键：overlay 深度变化才推送
    val depth = overlayDepth()
    // The overlay depth is pushed to OverlayBack only on change, so repeated ticks cost nothing.
    if (depth != lastOverlayDepth) {
        lastOverlayDepth = depth
        OverlayBack.setDepth(depth)
    }

    // 聊天区呈现后隐藏启动画面（只一次）
    val shown = chatRevealed
    // splashHidden is never cleared here, so SplashHost.hide runs at most once.
    if (shown && !splashHidden) { splashHidden = true; SplashHost.hide() }

    // login
    val ls = BrasaVex.loginState.value
    // loginLoading is rewritten every tick, while loginError changes only on Failure or Success.
    loginLoading = ls is BrasaVex.LoginUi.Loading
    when (ls) {
        is BrasaVex.LoginUi.Failure -> loginError = ls.message
        // Idle leaves the message alone, so doLogin's own check ("enter account and password")
        // stays on screen.
        is BrasaVex.LoginUi.Success -> loginError = ""
        else -> {}
    }

    // board / sheet / queue
    mirrorStage = "sessions"
    // After logout the session list is emptied even if `BrasaVex.sessions` still holds entries.
    val curSess = if (phase == 0) emptyList() else BrasaVex.sessions.value
    syncList(sessionsObs, curSess)

    // 搜索：抽屉（或双栏的侧栏）打开时按 host 时钟推进，关闭时取消
    mirrorStage = "search"
    // The list counts as shown when the drawer is open or the side pane is open in two-pane
    // layout; the workspace step below reuses this flag.
    val listShown = drawerOpen || (sideOpen && layoutModeNow() == PaneLayout.TWO_PANE)
    if (listShown) {
        // While the list is shown, search advances on the host clock; when it is hidden, an open
        // search is cancelled.
        searchUi.tick(BrasaVex.nowMs())
    } else if (searchUi.open) searchUi.cancel()

    // 模型 chip：当前模型在目录中的展示名，找不到时用模型 id
    mirrorStage = "modelchip"
    val mc = BrasaVex.models.value
    // 当前模型为空时补拉一次模型目录
    if (mc.currentModel.isEmpty() && phase == 2 && !modelCatalogAsked) {
        // The guard stays set and nothing here clears it, so an empty current model triggers at
        // most one catalog refresh.
        modelCatalogAsked = true
        BrasaVex.refreshModels(BrasaVex.currentSession.value)
    }
    // 上下文使用率
    val ctxUse = BrasaVex.context.value
    if (ctxUse.percent != contextPercent) contextPercent = ctxUse.percent
    if (mc.currentModel.isNotEmpty()) {
        // The current id is looked up across all groups. If id "x" is in no group, the chip shows
        // "x"; with an empty current model the chip keeps its previous text.
        val match = mc.groups.asSequence().flatMap { it.models.asSequence() }
            .firstOrNull { it.model == mc.currentModel }
        val t = match?.name ?: mc.currentModel
        if (t != modelChipText) modelChipText = t
    }
    // Effort chip：标签取本地偏好；服务端当前值只记录日志
    val eff = EffortPreference.chipLabel()
    // The chip label comes from the local preference, and the server's effort is only logged when
    // it changes.
    if (eff != modelEffortText) modelEffortText = eff
    val serverEff = mc.currentEffort
    if (serverEff != null && serverEff != lastServerEffort) {
        lastServerEffort = serverEff
        println("[SK] effort server current=$serverEff sid=${BrasaVex.currentSession.value?.take(8)}")
    }

    mirrorStage = "sheet"
    sheetUi.tick()
    // A session with no queue entry yields an empty list, so the queue view empties instead of
    // keeping stale rows.
    val q = BrasaVex.queues.value[BrasaVex.currentSession.value] ?: emptyList()
    syncList(queueItems, q)
    syncList(refFileItems, BrasaVex.refFiles.value)
    syncList(refSessionItems, BrasaVex.refSessions.value)

    // 动态 sheet：effort 档位；preset 来自 Host，未到达时显示拉取状态行
    if (sheetUi.kind == "effort") syncList(sheetUi.dynItems, effortSheetRows())
    if (sheetUi.kind == "preset") {
        val rows = BrasaVex.presets.value.map { SheetItem(it.id, it.name, it.description) }
        // When presets are still empty, a single placeholder row with an empty id is shown.
        syncList(sheetUi.dynItems, rows.ifEmpty { listOf(SheetItem("", "正在拉取 preset 目录…")) })
    }

    // 文件纪元变化且文件浏览器打开 -> 重拉当前目录
    if (BrasaVex.fileEpoch.value != lastFileEpoch) {
        // lastFileEpoch advances even while the browser is closed, so opening it later does not
        // cause a second reload.
        lastFileEpoch = BrasaVex.fileEpoch.value
        if (showFileBrowser) loadFileList(fileListDir)
    }

    // workspaces：仅抽屉（或双栏的侧栏）打开时推进；连接就绪才算打开，开屏即显示的侧栏在就绪后拉取
    mirrorStage = "workspace"
    // The workspace is told the drawer is closed until the connection is Ready, even if the list
    // is visible.
    workspaceUi.onDrawerState(listShown && phase == 2)
    if (listShown) workspaceUi.tick(BrasaVex.nowMs(), currentSessionId)

    // attachments：附件、上传中、上传失败与进度
    syncList(attachObs, BrasaVex.attachments.value)
    syncList(uploadingNames, BrasaVex.uploadsInFlight.value)
    syncList(failedUploadNames, BrasaVex.uploadFailed.value.map { it.name })
    val newProg = BrasaVex.uploadProgress.value
    if (newProg != uploadProgressMap) uploadProgressMap = newProg
    val newQueue = BrasaVex.uploadQueue.value
    if (newQueue != uploadQueue) uploadQueue = newQueue
    // An upload error takes over attachError and clears the cap flag, so the cap logic below will
    // not erase it. It is consumed so it is copied only once.
    BrasaVex.uploadError.value.takeIf { it.isNotEmpty() }?.let { attachError = it; imageCapShown = false; BrasaVex.consumeUploadError() }
    // 图片数量超限提示：超 20 张时显示；回落后仅清除自己显示的那条（imageCapShown 标记）
    val imgCount = BrasaVex.pendingImageCount()
    // Only the message this block set is cleared when the count drops. An upload error written to
    // `attachError` is left in place, and the cap message waits until no other message is shown.
    if (imgCount > MAX_PENDING_IMAGES && (imageCapShown || attachError.isEmpty())) {
        // With the count above MAX_PENDING_IMAGES, the cap message is written and flagged. When
        // the count drops back, only a flagged message is cleared.
        attachError = imageCapMessage(imgCount)
        imageCapShown = true
    } else if (imageCapShown) {
        attachError = ""; imageCapShown = false
    }
    // 草稿恢复：当前会话有恢复草稿且输入框为空时填入
    val recSid = if (phase == 0) null else BrasaVex.currentSession.value
    if (recSid != null) {
        val rid = BrasaVex.draftRecovery.value.entries.find { it.value.sessionId == recSid }
        // consume runs only after a matching entry is found and the draft is empty, so the entry
        // is not used up while the user has text. Both the draft state and the input view are set.
        if (rid != null && draft.isEmpty() && BrasaVex.draftBox.consume(rid.key)) {
            val r = rid.value
            draft = r.text; setDraftInputText(r.text)
            println("[SK] draft recovery filled sid=${recSid.take(8)} src=${r.source} len=${r.text.length}")
        }
    }

    // messages by session：items/olderItems 引用未变且未换会话、显示模式未变时跳过行重建
    val sidNow = if (phase == 0) null else BrasaVex.currentSession.value
    val logNow = if (sidNow != null) BrasaVex.chat.value[sidNow] else null
    if (sidNow != null && logNow != null) {
        // lastMirroredSession is null after the no-session branch, so returning to any chat counts
        // as a session change.
        val sessionChanged = sidNow != lastMirroredSession
        if (sessionChanged) {
            // 离开旧会话前记录其滚动偏移（跟底时不记录）
            val prevSid = lastMirroredSession
            // The offset is saved only when not following bottom. It uses lastScrollOffset once a
            // scroll event was seen, otherwise it reads the scroll host, and offsets of 1 or less
            // count as top and are not stored.
            if (!followBottom && prevSid != null) {
                val off = if (scrollSeen) lastScrollOffset else (scrollHost()?.curOffsetY ?: 0f)
                if (off > 1f) readingOffsets[prevSid] = off
            }
            newContent.reset()
            viewportH = 0f; lastInset = 0f; viewportAtBottom = true // 会话切换：视口复位到底
            scrollSeen = false; lastScrollOffset = 0f
            invalidateScrollTasks("session") // 作废旧会话挂起的滚动任务
            producedMemo.clear() // 换会话丢弃产物派生 memo
            rowReg.clear() // 换会话丢弃行节点池
        }
        // 对话显示模式
        val cd = BrasaVex.settings.value.chatDisplay
        if (cd != chatDisplay) chatDisplay = cd
        // items and olderItems are compared by identity. A new list with equal content still
        // rebuilds, while a list mutated in place would not.
        val rowsChanged = sessionChanged || cd != lastMirroredChatDisplay
            || logNow.items !== lastMirroredItems || logNow.olderItems !== lastMirroredOlderItems
        // 换会话：分页窗口复位到末尾
        if (sidNow != windowSession) { windowSession = sidNow; windowEnd = Int.MAX_VALUE; longHistoryFollowActivated = false; alignAfterWindowChange = false }
        mirrorStage = "rows-build"
        var rowsMs: Long? = null
        if (rowsChanged) {
            val swRows = TimeSource.Monotonic.markNow()
            // 换会话或内容尚未就绪：重新挂载聊天区
            val newSession = sessionChanged || !chatContentReady
            if (newSession) {
                chatMountSerial += 1
                chatContentReady = false
                chatRevealed = false
            }
            // 分页：最多渲染 CHAT_WINDOW_SIZE 行
            val total = logNow.olderItems.size + logNow.items.size
            // With 250 items, a window size of 100 and windowEnd at Int.MAX_VALUE, end is 250 and
            // start is 150. Previous is then offered and next is hidden.
            val end = (if (windowEnd == Int.MAX_VALUE) total else windowEnd).coerceAtMost(total)
            val start = (end - CHAT_WINDOW_SIZE).coerceAtLeast(0)
            // hasMoreOlder also enables previous when the loaded rows start at 0 but more history
            // exists.
            canShowPrevious = start > 0 || logNow.hasMoreOlder
            canShowNext = end < total
            val win = windowSlice(logNow.olderItems, logNow.items, windowEnd, CHAT_WINDOW_SIZE)
            // 过程折叠：Standard 模式不折叠
            val proc = if (cd == ChatDisplay.Standard) null else TurnProcesses.scan(win, logNow.running)
            // 产物与呈现卡片按闭环行映射
            val prodByRow = producedByClosingRow(win, producedMemo)
            val presentByRow = presentCardsByClosingRow(win, producedMemo)
            val inlinePresent = inlinePresentIndexes(win, producedMemo)
            val hoistedPresent = presentHoistedIndexes(win, producedMemo)
            val closingRows = closingRowIndexes(win)
            sessionProduced = sessionProducedOf(logNow.olderItems, logNow.items, producedMemo)
            val built = ArrayList<ChatRow>(end - start)
            var sawRun = false
            win.forEachIndexed { i, m ->
                val row = rowReg.rowFor(start + i, m)
                // 消息对象变了才回填同一行节点
                if (row.lastFilled !== m) { row.fillFrom(m); row.lastFilled = m }
                // runningToolsPresent reflects only the tools inside the current window.
                if (m is MessageItem.Tool && m.call.state == ToolState.Running) sawRun = true
                row.process = proc?.get(i)
                row.produced = prodByRow[i] ?: emptyList()
                row.presentCards = presentByRow[i] ?: emptyList()
                row.inlinePresent = inlinePresent.contains(i)
                row.presentHoisted = hoistedPresent.contains(i)
                row.closing = closingRows.contains(i)
                built.add(row)
            }
            mirrorRowFeedback(built)
            if (!bootRowsMarked) {
                bootRowsMarked = true
                BrasaVex.markStartup("行数据就绪 ${built.size}行 ${swRows.elapsedNow().inWholeMilliseconds}ms")
            }
            mirrorStage = "rows-sync"
            syncList(messagesObs, built)
            if (!bootSyncMarked) {
                bootSyncMarked = true
                BrasaVex.markStartup("行同步完成 ${swRows.elapsedNow().inWholeMilliseconds}ms")
            }
            clockPauseTicks = 3
            if (newSession && built.isNotEmpty()) {
                // 下一拍再标记就绪并定锚；期间序号或会话变了则放弃
                val serial = chatMountSerial
                setTimeout(pagerId, 16) {
                    if (serial == chatMountSerial && BrasaVex.currentSession.value == sidNow) {
                        chatContentReady = true
                        BrasaVex.markStartup("聊天区挂载")
                        alignLatestWindow(sidNow, serial, restore = readingOffsets[sidNow] ?: -1f)
                    }
                }
            } else {
                // On a same-session rebuild the chat is ready whenever rows exist, and
                // alignAfterWindowChange is consumed once.
                chatContentReady = built.isNotEmpty()
                if (built.isNotEmpty() && alignAfterWindowChange) {
                    alignAfterWindowChange = false
                    alignLatestWindow(sidNow, chatMountSerial, true)
                }
            }
            runningToolsPresent = sawRun
            // The snapshot is recorded only after a rebuild, so the next tick compares against
            // what was actually built.
            lastMirroredSession = sidNow
            lastMirroredItems = logNow.items
            lastMirroredOlderItems = logNow.olderItems
            lastMirroredChatDisplay = cd
            rowsMs = swRows.elapsedNow().inWholeMilliseconds
        }
        // This call runs every tick, not only after a rebuild.
        mirrorRowFeedback(messagesObs)
        mirrorStage = "stick"
        if (logNow.running) stickToBottom("mirror")
        mirrorStage = "viewport"
        checkChatViewport("mirror")
        isRunning = logNow.running
        // pulseChained is not reset here, so only one pulse chain is started from this point.
        if ((isRunning || hasRunningTool()) && !pulseChained) {
            pulseChained = true
            schedulePulse()
        }
        // instrumentation: chat 变化日志
        if (sidNow != lastLoggedSession || logNow.items.size != lastItemCount
            || logNow.running != lastRunning || messagesObs.size != lastLoggedSynced) {
            lastLoggedSession = sidNow; lastItemCount = logNow.items.size
            lastRunning = logNow.running; lastLoggedSynced = messagesObs.size
            val t = logNow.items.lastOrNull()
            val desc = when (t) {
                is MessageItem.Assistant -> "assistant(text=${t.text.length},reason=${t.reasoning.length},run=${t.running})"
                is MessageItem.User -> "user(len=${t.text.length})"
                is MessageItem.Tool -> "tool(${t.call.name},${t.call.state},out=${t.call.output?.length ?: 0},card=${t.call.card?.obj("view")?.str("card") ?: "-"},call=${t.call.callView?.str("card") ?: "-"})"
                is MessageItem.Injected -> "injected(${t.badge})"
                is MessageItem.System -> "system"
                // lastOrNull returns null for an empty items list.
                null -> "none"
            }
            println("[SK] chat sid=${sidNow.take(12)} items=${logNow.items.size} older=${logNow.olderItems.size} running=${logNow.running} tail=$desc synced=${messagesObs.size} rowsMs=${rowsMs ?: "skip"}")
        }
    } else {
        // Clearing the comparison state makes the next available session rebuild and log; -1
        // counts never match a real size.
        lastMirroredSession = null
        canShowPrevious = false
        canShowNext = false
        lastMirroredItems = null; lastMirroredOlderItems = null; runningToolsPresent = false
        lastLoggedSession = null; lastItemCount = -1; lastRunning = false
        lastLoggedSynced = -1
        // 无可渲染会话：清空行
        if (messagesObs.isNotEmpty()) messagesObs.clear()
        chatContentReady = false
        chatMountSerial += 1         // 作废在途的挂载定锚
        isRunning = false
    }
    // 新内容提示：变了才赋值
    newContent.update(messagesObs.size, isRunning, followBottom)
    if (newContentCount != newContent.count) newContentCount = newContent.count
    if (newContentStreaming != newContent.streaming) newContentStreaming = newContent.streaming

    // questions：仅当前会话的待答批次；rpcId 变了先清空，下一次 tick 再接入新批次
    val qNow = if (sidNow != null) BrasaVex.questions.value[sidNow] else null
    when {
        qNow == null -> if (questionBatch != null) questionBatch = null
        // resetQuestionFlow runs only when a batch is adopted, which is the tick after a changed
        // rpcId cleared the old one.
        questionBatch == null -> { questionBatch = qNow; resetQuestionFlow(qNow) }
        questionBatch!!.rpcId != qNow.rpcId -> questionBatch = null
    }

    // settings：主题变化 -> 重设系统栏并翻转纪元（图标着色在建树时取）；字号变化 -> 翻转纪元强制重测
    val st = BrasaVex.settings.value
    // A theme change reapplies the system bars and requests an epoch flip.
    val newDark = savedThemeDark()
    if (newDark != dark) { dark = newDark; applySystemBars(newDark); pendingEpoch = true }
    // On a font size change, the reading offset is stored in both readingOffsets and
    // fontRestoreOffset when not following bottom.
    if (Sk.fontPt != st.fontPt) {
        // 字号变化前记录滚动位置（跟底时不记录），重测后恢复
        if (!followBottom) {
            val fSid = BrasaVex.currentSession.value
            val fOff = scrollHost()?.curOffsetY ?: 0f
            if (fSid != null && fOff > 1f) { readingOffsets[fSid] = fOff; fontRestoreOffset = fOff }
        }
        fontRestoreFollow = followBottom
        Sk.setFontPt(st.fontPt)
        pendingEpoch = true
    }
    if (pendingEpoch) {
        pendingEpoch = false
        uiEpoch = !uiEpoch // 纪元翻转：强制行树整体重测
        // The saved offset is restored after FONT_RESTORE_MS only if one was stored and the view
        // was not following bottom.
        if (fontRestoreOffset > 1f && !fontRestoreFollow) {
            // 延时后按新的内容高度钳制并恢复偏移
            val restOff = fontRestoreOffset; fontRestoreOffset = -1f
            setTimeout(pagerId, FONT_RESTORE_MS) {
                scrollHost()?.apply {
                    // The limit is content height minus viewport height, using scrollViewH when
                    // the frame height is 0. Content 3000 in an 800 viewport gives 2200, so a
                    // saved 2500 lands at 2200.
                    val realMax = (contentView?.frame?.height ?: 0f) - ((frame?.height ?: 0f).takeIf { it > 0f } ?: scrollViewH)
                    val maxOff = saneOffset(realMax.coerceAtLeast(0f)) ?: return@setTimeout
                    val tgt = saneOffset(restOff.coerceAtMost(maxOff)) ?: return@setTimeout
                    followBottom = false
                    setContentOffset(0f, tgt, false)
                    println("[SK] font restore offset=$tgt (max=$maxOff)")
                }
            }
        } else fontRestoreOffset = -1f
    }

    // 待办区与虚拟列表开关：变了才赋值
    val tz = st.todoZone
    if (stripTodoEnabled != tz) stripTodoEnabled = tz
    val vl = st.virtualList
    if (virtualList != vl) virtualList = vl

    // olderCount 增长且非跟底 -> 偏移补偿
    val oc = logNow?.olderItems?.size ?: 0
    // Growth while reading schedules a prepend shift to keep the view in place. loadingOlder
    // clears on any change, including a shrink.
    if (oc != olderCount) {
        val grew = oc > olderCount
        olderCount = oc
        if (grew && !followBottom) schedulePrependShift()
        loadingOlder = false
    }
    val mOld = logNow?.hasMoreOlder ?: false
    if (hasMoreOlder != mOld) hasMoreOlder = mOld

    // 弱机模式：设置开关或设备分档为 Lite
    val lite = st.liteMotion || deviceTier() == DeviceTier.Lite
    // Lite motion is on if the setting asks for it or the device tier is Lite.
    if (lite != liteMotion) { liteMotion = lite; println("[SK] liteMotion=$lite (tier=${deviceTier()})") }

    // 缩略图：变了才赋值
    val thumbs = if (phase == 0) emptyMap() else BrasaVex.thumbs.value
    // Thumbnails are emptied at phase 0 regardless of the global store.
    if (thumbsMap != thumbs) thumbsMap = thumbs

    // 后台任务通知
    mirrorStage = "notify"
    syncTaskNotification()
    mirrorStage = "strip"
    // sidNow and logNow are null when logged out or with no chat log, so the strip derives from
    // empty lists.
    mirrorStrip(sidNow, logNow)
}

internal fun MainPage.mirrorStrip(sid: String?, log: ChatLog?) {
    // 顶部条带：由 jobs/agents/todos 派生
    val jobs = sid?.let { BrasaVex.jobs.value[it] } ?: emptyList()
    val agents = sid?.let { BrasaVex.agents.value[it] } ?: emptyList()
    val todos = log?.todos ?: emptyList()
    val model = StripModel.derive(jobs, agents, todos)
    stripVisible = model.visible
    stripIdle = model.idle
    stripText = model.text
    stripJobs = model.jobs
    stripAgents = model.agents
    stripTodoDone = model.todoDone
    stripTodoTotal = model.todoTotal
    val form = StripModel.form(pagerData.pageViewWidth, model)
    stripCountsIcons = form.counts == CountsForm.Icons
    stripTodoIcon = form.todo != TodoForm.Words
    val now = BrasaVex.nowMs()
    val timing = sid?.let { BrasaVex.agentTiming.value[it] }
    // metric：运行中显示已用时长，结束后显示总用时
    syncList(stripJobsRows, jobs.takeLast(STRIP_MAX_ROWS).map { j ->
        val st = when {
            j.running -> ToolState.Running
            j.failed -> ToolState.Error
            j.killed -> ToolState.Stopped
            else -> ToolState.Ok
        }
        // A finished job shows a duration only when finishedAt exists and startedAt is positive. A
        // start of 1000 and finish of 61000 formats 60000.
        val dur = when {
            j.running -> StripModel.elapsedOf(j.startedAt, now)
            else -> j.finishedAt?.takeIf { j.startedAt > 0 }?.let { StripModel.fmtElapsed(it - j.startedAt) } ?: ""
        }
        val metLabel = if (j.running) "进行中" else "用时"
        JobRowUi(j.id, j.kind, j.label.ifEmpty { j.id }, j.detail ?: "", st, dur, metLabel)
    })
    syncList(stripAgentRows, agents.takeLast(STRIP_MAX_ROWS).map { a ->
        val seen = if (sid != null) BrasaVex.agentSeenAt(sid, a.id) else 0L
        // settledMs comes from per-session timing, so every finished agent in a session shows the
        // same value.
        val fin = timing?.settledMs ?: 0L
        val reason = if (a.failed) (a.stopReason ?: "失败") else ""
        val st = if (a.running) ToolState.Running else if (a.failed) ToolState.Error else ToolState.Ok
        val dur = when {
            a.running && seen > 0L -> StripModel.elapsedOf(seen, now)
            !a.running && fin > 0L -> StripModel.fmtElapsed(fin)
            else -> ""
        }
        val metLabel = if (a.running) "进行中" else if (a.failed) "失败" else "完成"
        AgentRowUi(a.id, a.label.ifEmpty { a.id }, reason, a.continuable, st, dur, metLabel)
    })
    syncList(stripTodoRows, todos.take(STRIP_TODO_ROWS))
    // The hint counts overflow only for the selected tab. With 12 jobs and a limit of 10, the jobs
    // tab reports 2 more.
    stripMoreHint = when (stripTab) {
        "jobs" -> if (jobs.size > STRIP_MAX_ROWS) "还有 ${jobs.size - STRIP_MAX_ROWS} 条后台任务" else ""
        "agents" -> if (agents.size > STRIP_MAX_ROWS) "还有 ${agents.size - STRIP_MAX_ROWS} 个子代理" else ""
        else -> if (todos.size > STRIP_TODO_ROWS) "还有 ${todos.size - STRIP_TODO_ROWS} 条待办" else ""
    }
}

// 同步列表：内容相同则跳过，否则 diffUpdate
internal fun <T> MainPage.syncList(target: ObservableList<T>, source: List<T>) {
    // toList copies the target and compares by element equality, so identical content skips
    // diffUpdate and emits no change.
    if (target.toList() == source) return
    target.diffUpdate(source)
}

/** 保存的主题是否为暗色（System 跟随系统）；建树前与每次 tick 共用 */
internal fun savedThemeDark(): Boolean = when (BrasaVex.settings.value.themeMode) {
    ThemeMode.Dark -> true
    ThemeMode.Light -> false
    // System mode is evaluated at each call, so a system theme switch is picked up on the next
    // tick's comparison.
    ThemeMode.System -> isSystemDark()
}
