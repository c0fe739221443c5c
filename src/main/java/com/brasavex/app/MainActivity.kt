/*
 * The launcher: hosts the Main Kuikly page like PageActivity and carries everything the page needs
 * from Android. It attaches the platform hosts (input bridge, notifications, splash, system bars,
 * page reload), forwards host events to the page (return to foreground, Back, deep links, shared
 * files), receives the file-picker and permission results, and runs the voice rounds that
 * ActivityInputHost starts: the engine of the request, the microphone foreground service, the
 * notification's stop broadcast, and the live transcript kept in voicePrefs so that a round cut
 * short by a kill comes back as a draft at the next start.
 */
package com.brasavex.app

import android.Manifest
import android.app.Activity
import android.app.AppOpsManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Log
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import com.brasavex.app.net.SkAndroid
import com.brasavex.app.net.createPrefs
import com.brasavex.app.platform.FileIntake
import com.brasavex.app.platform.HybridVoice
import com.brasavex.app.platform.InputBridgeHost
import com.brasavex.app.platform.NotifyHost
import com.brasavex.app.platform.OfflineVoice
import com.brasavex.app.platform.OverlayBackHost
import com.brasavex.app.platform.PageHostImpl
import com.brasavex.app.platform.ParaVoice
import com.brasavex.app.platform.PickedFile
import com.brasavex.app.platform.SafeAreaInsetsBridge
import com.brasavex.app.platform.SplashHostImpl
import com.brasavex.app.platform.SystemBarsHost
import com.brasavex.app.platform.VoiceRequest
import com.brasavex.app.session.DraftRecovery
import com.brasavex.app.sync.newUuidV4
import com.brasavex.app.voice.OfflineAsr
import com.brasavex.app.voice.RecordingSession
import com.tencent.kuikly.core.render.android.expand.KuiklyRenderViewBaseDelegator
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 启动页：托管 Kuikly "Main" 页面，并承接 ActivityInputHost 的选文件 / 录音 / 权限结果。
 */
class MainActivity : Activity() {

    companion object {
        private const val TAG = "SK-Main"
        /**
         * Only this code is handled in onActivityResult; results for any other request code are
         * ignored there.
         */
        const val REQ_PICK = 82
        /**
         * Matched in onRequestPermissionsResult, where a grant retries launchVoiceIfReady.
         */
        const val REQ_RECORD = 81
        const val REQ_NOTIFICATIONS = 0x5110
        /**
         * Key in voicePrefs holding the encoded live transcript record of the running round;
         * cleared when a round ends normally, read back by recoverVoiceDraft at the next onCreate.
         */
        const val KEY_VOICE_LIVE = "sk-voice-live"
        /**
         * Where recoverVoiceDraft keeps the raw record it read but did not restore as a draft.
         */
        private const val KEY_VOICE_LAST = "sk-voice-last"
        /**
         * Written through createPrefs by the crash handler, not through voicePrefs.
         */
        private const val KEY_LAST_CRASH = "sk-last-crash"
        /** 系统识别器连续听写：出错后重启的退避上限（ms）。 */
        private const val RESTART_BACKOFF_MAX = 4_000

        /**
         * Lives in the companion, so it outlasts a recreated activity in the same process and the
         * handler is installed once, never wrapping itself.
         */
        @Volatile private var crashHandlerInstalled = false
    }

    /**
     * Assigned only at the end of onCreate; every other use is guarded by delegatorAttached.
     */
    private lateinit var delegator: KuiklyRenderViewBaseDelegator
    private var delegatorAttached = false
    /**
     * Posts the delayed restarts of the system recognizer after an error.
     */
    private val main = Handler(Looper.getMainLooper())

    // ── 选文件（request 82）──
    var pickCallback: ((List<PickedFile>) -> Unit)? = null
    /**
     * Both pick callbacks are one-shot: onActivityResult reads and nulls them before invoking
     * either.
     */
    var pickError: ((String) -> Unit)? = null

    // ── 语音轮 ──
    var voicePartial: ((String) -> Unit)? = null
    var voiceFinal: ((String) -> Unit)? = null
    var voiceError: ((String) -> Unit)? = null
    var voiceUploading: (() -> Unit)? = null
    var voiceLevel: ((Float) -> Unit)? = null
    /**
     * Passed to the service and hybrid engines and as EXTRA_LANGUAGE to the system recognizer; the
     * on-device engine does not receive it.
     */
    var voiceLangTag: String = "zh-CN"
    /** 系统识别器逐段累积的已定稿文本。 */
    val voiceAccumulated = StringBuilder()
    /**
     * Set by stopVoiceInternal; the system recognizer's result and error handlers read it to
     * choose between delivering the final text and listening again.
     */
    var voiceStopRequested = false
    /** 系统识别器出错后重启的当前退避（ms）；新一轮归零。 */
    var voiceRestartBackoff = 0
    /** 待启动的请求（权限授予后由 [launchVoiceIfReady] 取走）。 */
    var pendingVoice: VoiceRequest? = null
    /**
     * Copied into the live record's ownerId; at the next start recoverVoiceDraft compares that
     * record against BrasaVex.loginOwnerId.
     */
    var pendingVoiceOwner: String? = null
    /** 系统识别器实例（仅 system 引擎）。 */
    var voice: SpeechRecognizer? = null

    /** 本轮代号：丢弃 / 失败 / 完成即自增，旧轮的迟到回调据此作废。 */
    private var voiceRound = 0
    /**
     * Non-null only while a round is running; stopVoiceInternal does nothing when it is null.
     */
    private var voiceEngine: String? = null
    /**
     * In-memory transcript of the round, updated on every partial even when persistLive skips the
     * write.
     */
    private var liveRecord: RecordingSession.VoiceTranscriptRecord? = null
    /**
     * Time and text of the last write to voicePrefs, handed to RecordingSession.shouldPersist to
     * throttle writes.
     */
    private var liveSavedAt = 0L
    private var liveSavedText: String? = null
    /**
     * Makes endMicSession idempotent, so the service is stopped once per round.
     */
    private var micSessionOn = false

    /**
     * Starts true so the pre-draw listener cancels drawing until the splash callback clears it.
     */
    private var splashShown = true
    private var wasStopped = false
    /**
     * Kept for unregistering in onDestroy; stays null when registration failed.
     */
    private var networkCallback: NetworkWatchCallback? = null

    /** 通知栏「停止」按钮经 MicSessionService 转发的本包广播。 */
    private val stopReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == MicSessionService.ACTION_STOP) {
                Log.i(TAG, "stop broadcast from notification")
                stopVoiceInternal()
            }
        }
    }

    /**
     * Crash recording is installed first so failures later in startup are recorded; every host is
     * attached before the Main page is attached at the end.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        installCrashHandler()
        SystemBarsHost.attach(this)
        SystemBarsHost.paintNow(window, false)
        PageHostImpl.attach(this)
        SkAndroid.init(applicationContext)
        BrasaVex.ensureInit()
        BrasaVex.markStartup("MainActivity.onCreate")
        // Undone by the attach(null) calls in onDestroy, as are NotifyHost, SplashHostImpl and
        // SystemBarsHost.
        InputBridgeHost.attach(ActivityInputHost(this))
        NotifyHost.attach(this)

        val container = FrameLayout(this)
        setContentView(container)
        SafeAreaInsetsBridge.attach(container)
        // 首帧前挡住绘制，直到 Main 页面有内容时 SplashHost.hide() 放行
        val preDraw = ViewTreeObserver.OnPreDrawListener { !splashShown }
        container.viewTreeObserver.addOnPreDrawListener(preDraw)
        // The listener is removed only while the observer is alive, and invalidate forces a frame
        // because every earlier pass was cancelled.
        SplashHostImpl.attach {
            splashShown = false
            if (container.viewTreeObserver.isAlive) container.viewTreeObserver.removeOnPreDrawListener(preDraw)
            container.invalidate()
        }

        // From API 33 the flag is passed, and RECEIVER_NOT_EXPORTED keeps broadcasts from other
        // apps out.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(stopReceiver, IntentFilter(MicSessionService.ACTION_STOP), Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(stopReceiver, IntentFilter(MicSessionService.ACTION_STOP))
        }
        // A failure here is only logged; the activity runs without network watching.
        runCatching {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val cb = NetworkWatchCallback()
            cm.registerDefaultNetworkCallback(cb)
            networkCallback = cb
        }.onFailure { Log.w(TAG, "network callback: ${it.javaClass.simpleName}") }

        recoverVoiceDraft()

        // 冷启动带来的深链 / 分享文件作为页面参数交给 Main
        val pageData = HashMap<String, Any>()
        // A link sets both keys; text may be empty when neither source gives it.
        deepLinkOf(intent)?.let { (url, text) -> pageData["url"] = url; pageData["text"] = text }
        // The value is the JSON string from FileIntake.entriesJson, not a list.
        intakeOf(intent)?.let { pageData["intakeFiles"] = it }
        delegator = KuiklyRenderViewBaseDelegator(skKuiklyDelegate())
        delegator.onAttach(container, "", "Main", pageData)
        // Set only after onAttach returns, so lifecycle forwarding and page events start once the
        // page exists.
        delegatorAttached = true
    }

    /**
     * setIntent makes later getIntent calls see this link or share; unlike onCreate, both reach
     * the running page as events, and the files go under "files".
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        deepLinkOf(intent)?.let { (url, text) -> sendPagerEvent("deepLink", mapOf("url" to url, "text" to text)) }
        intakeOf(intent)?.let { sendPagerEvent("hostIntake", mapOf("files" to it)) }
    }

    override fun onResume() {
        super.onResume()
        // Only a return after onStop sends hostForeground, so the onResume right after onCreate is
        // skipped.
        if (delegatorAttached) delegator.onResume()
        // 从后台回到前台才发，首次启动不发
        if (wasStopped) {
            wasStopped = false
            sendPagerEvent("hostForeground", emptyMap())
        }
    }

    override fun onPause() {
        // The page is paused before the framework's onPause runs.
        if (delegatorAttached) delegator.onPause()
        super.onPause()
    }

    override fun onStop() {
        wasStopped = true
        super.onStop()
    }

    /**
     * OverlayBackHost.depth counts open overlays; with one or more, Back goes to the page instead
     * of finishing.
     */
    @Deprecated("framework API：工程零 AndroidX")
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // 有浮层时交给页面关最上层；没有浮层才退出
        if (OverlayBackHost.depth > 0) sendPagerEvent("back", emptyMap()) else finish()
    }

    /**
     * Receiver and callback removal are wrapped so a failing unregister does not stop the rest of
     * teardown.
     */
    override fun onDestroy() {
        runCatching { unregisterReceiver(stopReceiver) }
        networkCallback?.let { cb ->
            runCatching { (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(cb) }
        }
        networkCallback = null
        InputBridgeHost.attach(null)
        NotifyHost.attach(null)
        SplashHostImpl.attach(null)
        SystemBarsHost.attach(null)
        // Detaches this instance specifically.
        PageHostImpl.detach(this)
        if (delegatorAttached) runCatching { delegator.onDetach() }
        super.onDestroy()
    }

    /**
     * Before the page is attached, events are dropped without a log line.
     */
    private fun sendPagerEvent(event: String, data: Map<String, Any>) {
        if (!delegatorAttached) return
        Log.i(TAG, "pager event $event")
        delegator.sendEvent(event, data)
    }

    /** VIEW brasavex://… → (url, text)；text 取 query 参数 text 或 EXTRA_TEXT。 */
    private fun deepLinkOf(intent: Intent?): Pair<String, String>? {
        if (intent?.action != Intent.ACTION_VIEW) return null
        val data = intent.data ?: return null
        if (data.scheme != "brasavex") return null
        // getQueryParameter throws on opaque URIs such as brasavex:foo; runCatching turns that
        // into the EXTRA_TEXT fallback.
        val text = runCatching { data.getQueryParameter("text") }.getOrNull()
            ?: intent.getStringExtra(Intent.EXTRA_TEXT) ?: ""
        return data.toString() to text
    }

    /** SEND / SEND_MULTIPLE → entries JSON（见 FileIntake.entriesJson）；没有文件时为 null。 */
    @Suppress("DEPRECATION")
    private fun intakeOf(intent: Intent?): String? {
        // SEND carries one stream and SEND_MULTIPLE a list; a missing stream or list gives an
        // empty list.
        val uris: List<Uri> = when (intent?.action) {
            Intent.ACTION_SEND -> listOfNotNull(intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
            Intent.ACTION_SEND_MULTIPLE -> intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM).orEmpty()
            else -> emptyList()
        }
        // Null lets the caller skip the intake key or event entirely.
        if (uris.isEmpty()) return null
        Log.i(TAG, "intake ${uris.size} file(s)")
        return FileIntake.entriesJson(this, uris)
    }

    // ── 崩溃记录 ──

    /** 未捕获异常写进 prefs `sk-last-crash`（崩溃横幅读取），再交给原处理器。 */
    private fun installCrashHandler() {
        if (crashHandlerInstalled) return
        crashHandlerInstalled = true
        // Captured before replacing it, so the previous handler still receives every uncaught
        // exception afterwards.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            runCatching {
                val at = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(Date())
                // One header line with time, thread name and version, then the stack trace cut to
                // 4,000 characters.
                val text = "$at [${thread.name}] ${BuildConfig.VERSION_NAME}\n" + e.stackTraceToString().take(4_000)
                createPrefs().put(KEY_LAST_CRASH, text)
            }
            // Runs even when writing the prefs failed, because that write is wrapped in
            // runCatching.
            previous?.uncaughtException(thread, e)
        }
    }

    // ── 选文件结果 ──

    @Deprecated("framework API：工程零 AndroidX")
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQ_PICK) return
        // Both callbacks are taken and nulled before either runs, so a repeated result cannot
        // reach them and a callback may set new ones.
        val onPicked = pickCallback
        val onError = pickError
        pickCallback = null
        pickError = null
        // A cancel reports an empty list through the success callback; pickError is not called.
        if (resultCode != RESULT_OK || data == null) {
            // 用户取消：回报空列表
            onPicked?.invoke(emptyList())
            return
        }
        try {
            val uris = ArrayList<Uri>()
            // Multi-select arrives in clipData; data.data is used only when the clip gave no URI.
            data.clipData?.let { clip -> for (i in 0 until clip.itemCount) clip.getItemAt(i).uri?.let(uris::add) }
            if (uris.isEmpty()) data.data?.let(uris::add)
            // Each URI is described for name and size, then turned into a PickedFile with the
            // resolver's MIME type.
            val files = uris.map { uri ->
                val (name, size) = FileIntake.describe(this, uri)
                FileIntake.pickedFromUri(applicationContext, uri, name, size, contentResolver.getType(uri))
            }
            Log.i(TAG, "picked ${files.size} file(s)")
            onPicked?.invoke(files)
        } catch (t: Throwable) {
            Log.w(TAG, "pick result failed: ${t.javaClass.simpleName}")
            onError?.invoke("读取所选文件失败：${t.message ?: t.javaClass.simpleName}")
        }
    }

    // ── 权限 ──

    fun hasRecordPermission(): Boolean =
        checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    /** AppOps 层面的录音许可（权限授予但被系统限制时为 false）。 */
    fun recordOpAllowed(): Boolean = runCatching {
        // If the AppOps check throws, getOrDefault(true) treats recording as allowed.
        val ops = getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        val mode = if (Build.VERSION.SDK_INT >= 29) {
            // unsafeCheckOpNoThrow is used from API 29, where checkOpNoThrow is deprecated.
            ops.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_RECORD_AUDIO, Process.myUid(), packageName)
        } else {
            @Suppress("DEPRECATION") ops.checkOpNoThrow(AppOpsManager.OPSTR_RECORD_AUDIO, Process.myUid(), packageName)
        }
        mode == AppOpsManager.MODE_ALLOWED
    }.getOrDefault(true)

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty result array, from an interrupted request, counts as denied.
        val granted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        when (requestCode) {
            REQ_RECORD -> {
                Log.i(TAG, "RECORD_AUDIO granted=$granted")
                if (granted) {
                    launchVoiceIfReady()
                } else if (pendingVoice != null) {
                    voiceError?.invoke(ParaVoice.ERR_PERM)
                    failVoiceRound()
                }
            }
            REQ_NOTIFICATIONS -> Log.i(TAG, "POST_NOTIFICATIONS granted=$granted")
        }
    }

    // ── 语音 ──

    fun voicePrefs(): SharedPreferences = getSharedPreferences("sk-voice", Context.MODE_PRIVATE)

    /** 有待启动的请求且已有录音权限时，按请求的引擎开录。 */
    fun launchVoiceIfReady() {
        val req = pendingVoice ?: return
        // Without permission the request stays in pendingVoice, so a later grant can still launch
        // it.
        if (!hasRecordPermission()) return
        pendingVoice = null
        // Each callback below captures this number; anything that bumps voiceRound silences them.
        val round = ++voiceRound
        voiceEngine = req.engine
        // Each round gets a fresh recording id, empty text and Recording status, and is tied to
        // the current session.
        liveRecord = RecordingSession.VoiceTranscriptRecord(
            schemaVersion = RecordingSession.SCHEMA_VERSION,
            ownerId = pendingVoiceOwner,
            sessionId = BrasaVex.currentSession.value,
            recordingId = newUuidV4(),
            startedAtMs = System.currentTimeMillis(),
            status = RecordingSession.TranscriptStatus.Recording,
            text = "",
        )
        // Clears the throttle state so the previous round's last write does not affect this one.
        liveSavedAt = 0L
        liveSavedText = null
        // The microphone service starts before the engine does.
        startMicSession()
        Log.i(TAG, "launch voice engine=${req.engine}")

        // 引擎回调可能来自工作线程：一律回主线程，且只认本轮
        val onUploading: () -> Unit = { onRound(round) { voiceUploading?.invoke() } }
        val onPartial: (String) -> Unit = { t -> onRound(round) { persistLive(t); voicePartial?.invoke(t) } }
        val onFinal: (String) -> Unit = { t -> onRound(round) { completeVoiceRound(t) } }
        val onError: (String) -> Unit = { e -> onRound(round) { voiceError?.invoke(e); failVoiceRound() } }
        val onLevel: (Float) -> Unit = { v -> onRound(round) { voiceLevel?.invoke(v) } }

        // Any engine name other than the three listed runs the system recognizer.
        when (req.engine) {
            VoiceRequest.ENGINE_SERVICE ->
                ParaVoice.start(req.endpoint, req.key, voiceLangTag, onUploading, onPartial, onFinal, onError, onLevel)
            VoiceRequest.ENGINE_HYBRID ->
                HybridVoice.start(req.endpoint, req.key, voiceLangTag, onUploading, onPartial, onFinal, onError, onLevel)
            // The on-device engine gets no endpoint, key or language, and its length limit comes
            // from RecordingSession.
            VoiceRequest.ENGINE_ON_DEVICE ->
                OfflineVoice.start(onPartial, onFinal, onError, onLevel, onUploading,
                    maxSeconds = RecordingSession.limitSecondsFor(VoiceRequest.ENGINE_ON_DEVICE))
            else -> startSystemRecognizer(round)
        }
    }

    /**
     * runOnUiThread runs at once on the main thread and otherwise posts. The round is compared
     * when the block runs, so a callback queued before a bump is dropped.
     */
    private fun onRound(round: Int, block: () -> Unit) {
        runOnUiThread { if (round == voiceRound) block() }
    }

    /** 松手：停止录音，等终稿。 */
    fun stopVoiceInternal() {
        if (voiceEngine == null) return
        voiceStopRequested = true
        // The record is marked Finishing and saved right away if it has text, so a kill while
        // waiting for the final text leaves a draft behind.
        liveRecord = liveRecord?.copy(status = RecordingSession.TranscriptStatus.Finishing)
        liveRecord?.takeIf { it.text.isNotEmpty() }?.let(::saveLive)
        when (voiceEngine) {
            VoiceRequest.ENGINE_SERVICE -> ParaVoice.stop()
            VoiceRequest.ENGINE_HYBRID -> HybridVoice.stop()
            VoiceRequest.ENGINE_ON_DEVICE -> OfflineVoice.stop()
            else -> {
                val r = voice
                // 两段之间（识别器正在重启）没有在听的实例：直接交累积文本
                if (r == null) deliverSystemFinal() else runCatching { r.stopListening() }
            }
        }
    }

    /** 本轮失败：停引擎、撤前台服务、清回调（错误回调由调用方先行触发）。 */
    fun failVoiceRound() {
        // The round is bumped first so that callbacks fired while the engine aborts are ignored.
        voiceRound++
        pendingVoice = null
        // Must run before anything else clears voiceEngine, since stopEngines picks the engine to
        // abort from it.
        stopEngines()
        clearVoiceCallbacks()
        endMicSession()
        clearLive()
    }

    fun clearVoiceCallbacks() {
        voicePartial = null
        voiceFinal = null
        voiceError = null
        voiceUploading = null
        voiceLevel = null
    }

    /** 丢弃：作废本轮，迟到的回调不再生效。 */
    fun markVoiceDiscarded() {
        // Only invalidates round state; the engine, the mic session and the stored live record are
        // left as they are.
        voiceRound++
        voiceEngine = null
        pendingVoice = null
        liveRecord = null
    }

    fun endMicSession() {
        // Repeated calls after the first do nothing until startMicSession runs again.
        if (!micSessionOn) return
        micSessionOn = false
        MicSessionService.stop(this)
    }

    private fun startMicSession() {
        micSessionOn = true
        MicSessionService.start(this, System.currentTimeMillis())
    }

    private fun completeVoiceRound(text: String) {
        // Read before clearVoiceCallbacks nulls it, and invoked last, so all state is reset when
        // the caller reacts.
        val onFinal = voiceFinal
        voiceRound++
        voiceEngine = null
        runCatching { voice?.destroy() }
        voice = null
        clearVoiceCallbacks()
        endMicSession()
        clearLive()
        onFinal?.invoke(text)
    }

    /**
     * Uses abort, not stop, so no final text is awaited; the system recognizer is cancelled and
     * destroyed.
     */
    private fun stopEngines() {
        when (voiceEngine) {
            VoiceRequest.ENGINE_SERVICE -> ParaVoice.abort()
            VoiceRequest.ENGINE_HYBRID -> HybridVoice.abort()
            VoiceRequest.ENGINE_ON_DEVICE -> OfflineVoice.abort()
        }
        voiceEngine = null
        runCatching { voice?.cancel(); voice?.destroy() }
        voice = null
    }

    // ── 实时转写草稿（sk-voice-live）──

    private fun persistLive(text: String) {
        // Does nothing outside a round. When shouldPersist declines, only the in-memory record
        // gets the new text.
        val rec = liveRecord ?: return
        val now = System.currentTimeMillis()
        if (!RecordingSession.shouldPersist(liveSavedAt, now, liveSavedText, text)) {
            liveRecord = rec.copy(text = text)
            return
        }
        val next = rec.copy(text = text)
        liveRecord = next
        liveSavedAt = now
        liveSavedText = text
        saveLive(next)
    }

    private fun saveLive(rec: RecordingSession.VoiceTranscriptRecord) {
        // apply writes asynchronously, and any failure is swallowed.
        runCatching { voicePrefs().edit().putString(KEY_VOICE_LIVE, RecordingSession.encode(rec)).apply() }
    }

    private fun clearLive() {
        liveRecord = null
        runCatching { voicePrefs().edit().remove(KEY_VOICE_LIVE).apply() }
    }

    /** 上次被杀时留下的实时转写：同一登录者 → 作为 "voice" 草稿恢复；否则挪到 sk-voice-last 不交付。 */
    private fun recoverVoiceDraft() {
        val prefs = voicePrefs()
        // Returns early when there is no live record; otherwise the live key is removed in every
        // case below.
        val raw = runCatching { prefs.getString(KEY_VOICE_LIVE, null) }.getOrNull() ?: return
        val record = RecordingSession.decode(raw)
        val decision = RecordingSession.recoveryDecision(record, BrasaVex.loginOwnerId)
        Log.i(TAG, "voice live found decision=$decision len=${record?.text?.length ?: 0}")
        val edit = prefs.edit().remove(KEY_VOICE_LIVE)
        // A record that does not decode is simply dropped and not copied to the last key.
        if (record != null) {
            // Restored only if the decision is Deliver and restoreDraft accepts it; otherwise the
            // raw text is kept under the last key.
            val delivered = decision == RecordingSession.RecoveryDecision.Deliver &&
                BrasaVex.restoreDraft(record.text, DraftRecovery.SOURCE_VOICE, record.recordingId, record.sessionId)
            if (!delivered) edit.putString(KEY_VOICE_LAST, raw)
        }
        edit.apply()
    }

    // ── 系统识别器（system 引擎）──

    private fun startSystemRecognizer(round: Int) {
        if (!SpeechRecognizer.isRecognitionAvailable(this)) {
            voiceError?.invoke("这台设备没有可用的系统语音识别")
            failVoiceRound()
            return
        }
        listenOnce(round)
    }

    /** 听一段；一段结束后未松手就接着听（连续听写），文本累积在 [voiceAccumulated]。 */
    private fun listenOnce(round: Int) {
        // A stale delayed restart from an ended round stops here.
        if (round != voiceRound) return
        val r = try { SpeechRecognizer.createSpeechRecognizer(this) } catch (t: Throwable) {
            voiceError?.invoke("系统语音识别启动失败：${t.javaClass.simpleName}")
            failVoiceRound()
            return
        }
        voice = r
        r.setRecognitionListener(object : RecognitionListener {
            // A recognizer that reaches ready resets the error backoff.
            override fun onReadyForSpeech(params: Bundle?) { if (round == voiceRound) voiceRestartBackoff = 0 }
            override fun onBeginningOfSpeech() {}
            override fun onRmsChanged(rmsdB: Float) {
                // rmsdB 约在 -2..10 之间，映射到 0..1
                if (round == voiceRound) voiceLevel?.invoke(((rmsdB + 2f) / 12f).coerceIn(0f, 1f))
            }
            override fun onBufferReceived(buffer: ByteArray?) {}
            override fun onEndOfSpeech() {}
            override fun onEvent(eventType: Int, params: Bundle?) {}

            override fun onPartialResults(partialResults: Bundle?) {
                if (round != voiceRound) return
                val part = partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull().orEmpty()
                // The partial is shown appended to earlier segments but is not added to
                // voiceAccumulated.
                val shown = joined(voiceAccumulated.toString(), part)
                if (shown.isNotBlank()) { persistLive(shown); voicePartial?.invoke(shown) }
            }

            override fun onResults(results: Bundle?) {
                if (round != voiceRound) return
                val text = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull().orEmpty()
                val merged = joined(voiceAccumulated.toString(), text)
                // The segment is merged into the accumulator before this instance is destroyed, so
                // listenOnce or the final delivery sees it.
                voiceAccumulated.setLength(0); voiceAccumulated.append(merged)
                runCatching { r.destroy() }
                voice = null
                if (voiceStopRequested) deliverSystemFinal()
                else {
                    if (merged.isNotBlank()) { persistLive(merged); voicePartial?.invoke(merged) }
                    listenOnce(round)
                }
            }

            override fun onError(error: Int) {
                if (round != voiceRound) return
                runCatching { r.destroy() }
                voice = null
                // No-match and speech-timeout errors restart at once, and they reset the backoff.
                val benign = error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT
                when {
                    voiceStopRequested -> deliverSystemFinal()
                    error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> {
                        voiceError?.invoke(ParaVoice.ERR_PERM); failVoiceRound()
                    }
                    // Other errors double the wait: 250, 500, 1000, 2000, 4000 ms. Once it reaches
                    // 4000 the check fails, and the next such error ends the round.
                    benign || voiceRestartBackoff < RESTART_BACKOFF_MAX -> {
                        // 无声 / 超时 / 偶发错误：退避后重启接着听
                        voiceRestartBackoff = if (benign) 0 else (voiceRestartBackoff * 2).coerceAtLeast(250)
                        main.postDelayed({ listenOnce(round) }, voiceRestartBackoff.toLong())
                    }
                    else -> { voiceError?.invoke("系统语音识别出错（$error）"); failVoiceRound() }
                }
            }
        })
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, voiceLangTag)
            .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
        // A failure to start ends the round through voiceError and failVoiceRound.
        try {
            r.startListening(intent)
        } catch (t: Throwable) {
            voiceError?.invoke("系统语音识别启动失败：${t.javaClass.simpleName}")
            failVoiceRound()
        }
    }

    private fun deliverSystemFinal() {
        // Whitespace-only text counts as empty and ends the round with ERR_EMPTY instead of a
        // final result.
        val text = voiceAccumulated.toString().trim()
        if (text.isEmpty()) {
            voiceError?.invoke(ParaVoice.ERR_EMPTY)
            failVoiceRound()
        } else {
            completeVoiceRound(text)
        }
    }

    /**
     * Trims only the new segment, then leaves the joining of segments to OfflineAsr.joinSegment.
     */
    private fun joined(base: String, next: String): String =
        OfflineAsr.joinSegment(base, next.trim())
}
