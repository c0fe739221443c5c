package com.brasavex.app.ui

import com.brasavex.app.BrasaVex
import com.brasavex.app.host.SkHostExternalModule
import com.brasavex.app.lastCrash
import com.brasavex.app.model.VoiceEngine
import com.brasavex.app.platform.HostIntakeBridge
import com.brasavex.app.platform.InputBridge
import com.brasavex.app.platform.applySystemBars
import com.brasavex.app.platform.kuiklyPagerCreated
import com.brasavex.app.sync.skIoDispatcher
import com.tencent.kuikly.core.base.ComposeEvent
import com.tencent.kuikly.core.coroutines.launch
import com.tencent.kuikly.core.module.Module
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.pager.Pager
import com.tencent.kuikly.core.reactive.handler.observable
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withContext

class MainPage : Pager() {
    internal var drawerDragBase = 0f
    internal var drawerDragDx0 = 0f
    internal var bootRowsMarked = false
    internal var bootSyncMarked = false
    internal var windowEnd = 0
    var canShowPrevious by observable(false)
    var canShowNext by observable(false)
    var chatContentReady by observable(false)
    internal var currentSessionId by observable("")
    internal var chatRevealed by observable(false)
    internal var chatMountSerial = 0
    internal var pageAlive = true
    internal var voiceLastEventAt = 0L
    internal var loopsStarted = false
    internal var mirrorTickPending = false
    internal var alignT0 = 0L; internal var alignInProgress = false; internal var alignJumpCount = 0
    internal var mirrorStage = ""
    internal var mirrorTicks = 0
    internal var mirrorThrewPrev = false
    internal var pulseTicks = 0
    internal var pulseChained = false
    /**
     * Conflated, so repeated wake signals before the mirror loop reads them merge into one pending
     * wake, and sending never suspends.
     */
    internal val mirrorWake = Channel<Unit>(Channel.CONFLATED)
    internal var liteMotion = false
    internal var pendingSelfTest: String? = null   // 自测指令（页面参数 selftest）
    // 页面参数带来的链接与文本，暂存待处理
    private var pendingDeepLink: String? = null
    private var pendingDeepLinkText: String? = null
    private var pageId: String? = null             // onCreatePager 传入的 pagerId
    private var selfTestPath = ""                  // 自测用的文件路径（页面参数 selftestPath）

    override fun createEvent(): ComposeEvent = ComposeEvent()

    override fun createExternalModules(): Map<String, Module> =
        mapOf("SkHost" to SkHostExternalModule())

    override fun onCreatePager(pagerId: String, pageData: JSONObject) {
        super.onCreatePager(pagerId, pageData)
        pageId = pagerId
        registerExtraPages()
        kuiklyPagerCreated(this)
        BrasaVex.markStartup("\u9875\u9762 onCreatePager")
        // Must finish before any read of BrasaVex.settings below.
        BrasaVex.ensureInit()
        BrasaVex.markStartup("ensureInit \u5b8c\u6210")
        virtualList = BrasaVex.settings.value.virtualList
        // A failure applying the font size is swallowed so page creation continues.
        runCatching { Sk.fontPt = BrasaVex.settings.value.fontPt }
        applySystemBars(dark)
        startPulse()
        val voiceEngine = BrasaVex.settings.value.voiceEngine
        if (voiceEngine == VoiceEngine.OnDevice || voiceEngine == VoiceEngine.Hybrid) {
            // Prewarming happens only when the chosen engine can use on-device recognition.
            InputBridge.prewarmOnDeviceVoice()
        }
        // No recorded crash leaves the banner empty.
        crashBanner = BrasaVex.lastCrash() ?: ""
        // Empty parameters are skipped, so the pending fields stay null or keep their defaults.
        pageParam(pageData, "url").takeIf { it.isNotEmpty() }?.let { pendingDeepLink = it }
        pageParam(pageData, "text").takeIf { it.isNotEmpty() }?.let { pendingDeepLinkText = it }
        pageParam(pageData, "intakeFiles").takeIf { it.isNotEmpty() }?.let { HostIntakeBridge.enqueue(it) }
        pageParam(pageData, "selftest").takeIf { it.isNotEmpty() }?.let { pendingSelfTest = it }
        pageParam(pageData, "selftestPath").takeIf { it.isNotEmpty() }?.let { selfTestPath = it }
    }

    // 先取 param 子对象里的值，取不到再取顶层
    private fun pageParam(pageData: JSONObject, key: String): String =
        pageData.optJSONObject("param")?.optString(key) ?: pageData.optString(key)

    internal fun runSelfTest(what: String) {
        // Unknown commands do nothing; the path-based ones also do nothing while selfTestPath is
        // empty.
        when (what) {
            "drawer" -> openDrawer()
            "openwith" -> if (selfTestPath.isNotEmpty()) openFileWithOtherApp(selfTestPath)
            "preview" -> if (selfTestPath.isNotEmpty()) openFilePreview(selfTestPath)
            "dir" -> {
                // The browser is shown before its list is loaded.
                showFileBrowser = true
                loadFileList(selfTestPath)
            }
            "files" -> openFileBrowser()
        }
    }

    internal fun openFileWithOtherApp(path: String) {
        val sid = BrasaVex.currentSession.value
        // Without an open session, nothing is launched and only the error is set.
        if (sid == null) {
            attachError = "\u8fd8\u6ca1\u6253\u5f00\u4f1a\u8bdd\uff0c\u7a0d\u540e\u518d\u8bd5"
            return
        }
        lifecycleScope.launch {
            // A failed preview load counts the same as having no local copy.
            val st = runCatching { loadFilePreview(sid, path) }.getOrNull()
            val local = st?.localPath ?: ""
            if (local.isEmpty()) {
                postToUi { attachError = "\u8fd9\u4e2a\u6587\u4ef6\u6ca1\u6709\u672c\u5730\u526f\u672c\uff0c\u6253\u4e0d\u5f00" }
                return@launch
            }
            val ok = runCatching {
                // Opening runs on skIoDispatcher; a thrown error becomes a message and counts as
                // not opened.
                withContext(skIoDispatcher) { openLocalWithOtherApp(local, path) }
            }.getOrElse { e ->
                postToUi {
                    // Falls back from the exception message to its class name, then to fixed text.
                    val message = e.message ?: e::class.simpleName ?: "\u672a\u77e5\u9519\u8bef"
                    attachError = "\u6253\u5f00\u5931\u8d25\uff1a" + message
                }
                false
            }
            // A false result means no app accepted the file.
            if (!ok) {
                postToUi { attachError = "\u6ca1\u6709\u80fd\u6253\u5f00\u8fd9\u4e2a\u6587\u4ef6\u7684\u5e94\u7528" }
            }
        }
    }
}
