/*
 * Implements the input bridge host on top of MainActivity: file picking, voice capture, clipboard,
 * time zone offset and external links. Bridge callbacks are not kept here; they are stored in
 * MainActivity fields before any platform call is made. Voice rounds share state on MainActivity.
 * startVoice resets that state and either launches at once or asks for RECORD_AUDIO. stopVoice
 * hands over to stopVoiceInternal, and discardVoice tears everything down without producing text.
 */
package com.brasavex.app

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.speech.SpeechRecognizer
import android.util.Log
import com.brasavex.app.platform.InputBridgeHost
import com.brasavex.app.platform.OfflineVoice
import com.brasavex.app.platform.ParaVoice
import com.brasavex.app.platform.PickedFile
import com.brasavex.app.platform.VoiceRequest
import java.util.TimeZone

/**
 * InputBridgeHost.Host 的实现：把输入通道 host 接口接到本 Activity 的各平台 API。
 * 涉及 UI 的操作在方法内部自己 runOnUiThread——调用方（bridge）不需要关心线程。
 */
class ActivityInputHost(private val mainActivity: MainActivity) : InputBridgeHost.Host {

    override fun pickFiles(
        multi: Boolean,
        onPicked: (List<PickedFile>) -> Unit,
        onError: (String) -> Unit,
    ) {
        mainActivity.runOnUiThread {
            // The callbacks are stored before the picker launches, so they are already in place
            // when the result comes back to the activity under request code 82.
            mainActivity.pickCallback = onPicked
            mainActivity.pickError = onError
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = "*/*"
                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multi)
            }
            // 没有文件选择器时 startActivityForResult 会抛异常；接住并回报错误，免得回调永不返回。
            try {
                mainActivity.startActivityForResult(intent, MainActivity.REQ_PICK)
            } catch (t: Throwable) {
                Log.e("SK-Input", "startActivityForResult failed: ${t.javaClass.simpleName}")
                // The stored callbacks are cleared before onError runs. A failed launch therefore
                // leaves no handlers behind, and the caller still hears back once.
                mainActivity.pickCallback = null
                mainActivity.pickError = null
                onError("打不开文件选择器：${t.message ?: t.javaClass.simpleName}")
            }
        }
    }

    /// 起录音 + 识别：铺好回调、重置本轮状态，有录音权限就启动，没有就先申请。
    override fun startVoice(
        request: VoiceRequest,
        onUploading: () -> Unit,
        onPartial: (String) -> Unit,
        onFinal: (String) -> Unit,
        onError: (String) -> Unit,
        onLevel: (Float) -> Unit,
    ) {
        // This log is written before the thread hop and records only whether the key is non-blank,
        // never the key itself.
        Log.i("SK-Input", "startVoice: engine=${request.engine} perm=${mainActivity.hasRecordPermission()} appops=${mainActivity.recordOpAllowed()} key=${request.key.isNotBlank()} recognitionAvailable=${SpeechRecognizer.isRecognitionAvailable(mainActivity)}")
        mainActivity.runOnUiThread {
            // 先铺好回调
            mainActivity.voicePartial = onPartial
            mainActivity.voiceFinal = onFinal
            mainActivity.voiceError = onError
            mainActivity.voiceUploading = onUploading
            mainActivity.voiceLevel = onLevel
            // A blank langTag falls back to zh-CN, so both "" and "  " become zh-CN.
            mainActivity.voiceLangTag = request.langTag.ifBlank { "zh-CN" }
            // 新一轮录音：清空累积文本与停止/重启状态
            mainActivity.voiceAccumulated.setLength(0)
            mainActivity.voiceStopRequested = false
            mainActivity.voiceRestartBackoff = 0
            mainActivity.pendingVoice = request
            // 记下发起人
            mainActivity.pendingVoiceOwner = BrasaVex.loginOwnerId
            // Without permission, the request is made and this call returns without launching; the
            // callbacks and pendingVoice set above stay stored.
            if (!mainActivity.hasRecordPermission()) {
                // 没有录音权限：先申请
                try {
                    mainActivity.requestPermissions(
                        arrayOf(Manifest.permission.RECORD_AUDIO),
                        MainActivity.REQ_RECORD,
                    )
                } catch (t: Throwable) {
                    // If the permission request throws, voiceError is read and invoked first, and
                    // only then does failVoiceRound run.
                    mainActivity.voiceError?.invoke("申请麦克风权限失败：${t.message ?: t.javaClass.simpleName}")
                    mainActivity.failVoiceRound()
                }
                return@runOnUiThread
            }
            // When permission is already granted, launchVoiceIfReady runs straight away on the UI
            // thread.
            mainActivity.launchVoiceIfReady()
        }
    }

    /// 松手：停止录音。
    override fun stopVoice() {
        Log.i("SK-Input", "stopVoice")
        mainActivity.runOnUiThread {
            mainActivity.stopVoiceInternal()
        }
    }

    /// 丢弃：清空缓冲，不出结果。
    override fun discardVoice() {
        Log.i("SK-Input", "discardVoice")
        mainActivity.runOnUiThread {
            // The stop flag is set and the accumulated text is cleared before any engine is
            // aborted. This mirrors the reset that startVoice performs.
            mainActivity.voiceStopRequested = true
            mainActivity.voiceAccumulated.setLength(0)
            OfflineVoice.abort()
            ParaVoice.abort()
            // cancel and destroy share one try, so a failure there does not stop the rest of the
            // teardown; the voice field is nulled either way.
            try {
                mainActivity.voice?.cancel()
                mainActivity.voice?.destroy()
            } catch (t: Throwable) {
                // 识别器已失效时忽略
            }
            mainActivity.voice = null
            mainActivity.clearVoiceCallbacks()
            mainActivity.markVoiceDiscarded()
            mainActivity.endMicSession()
            // Removes the sk-voice-live entry from voicePrefs. runCatching swallows any failure in
            // this final step.
            runCatching { mainActivity.voicePrefs().edit().remove(MainActivity.KEY_VOICE_LIVE).apply() }
        }
    }

    override fun copyText(text: String) {
        // Only the text length is logged, never the content; a clipboard failure is logged by
        // exception class alone.
        Log.i("SK-Input", "copyText len=${text.length}")
        mainActivity.runOnUiThread {
            try {
                val cm = mainActivity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                cm.setPrimaryClip(ClipData.newPlainText("BrasaVex", text))
            } catch (t: Throwable) {
                Log.w("SK-Input", "copyText failed: ${t.javaClass.simpleName}")
            }
        }
    }

    /// 手机本地时区偏移（分钟）
    override fun localUtcOffsetMinutes(): Int = try {
        val tz = TimeZone.getDefault()
        // getOffset at the current instant includes daylight saving. For example, UTC+8 gives
        // 28,800,000 ms / 60,000 = 480. Any exception reports 0.
        tz.getOffset(System.currentTimeMillis()) / 60_000
    } catch (t: Throwable) {
        Log.w("SK-Input", "localUtcOffsetMinutes failed: ${t.javaClass.simpleName}")
        0
    }

    /// 外跳：系统浏览器打开。只放行 http/https，挡掉 file/content 等本地协议
    override fun openExternalUrl(url: String) {
        // The prefix test is case-sensitive and runs before the thread hop, so a rejected URL
        // never reaches the UI thread. Only its first 32 characters are logged.
        if (!(url.startsWith("http://") || url.startsWith("https://"))) {
            Log.w("SK-Input", "openExternalUrl rejected scheme: ${url.take(32)}")
            return
        }
        Log.i("SK-Input", "openExternalUrl ${url.take(96)}")
        mainActivity.runOnUiThread {
            try {
                // If no app handles ACTION_VIEW for the URL, startActivity throws and the failure
                // is only logged.
                mainActivity.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(url))
                )
            } catch (t: Throwable) {
                Log.w("SK-Input", "openExternalUrl failed: ${t.javaClass.simpleName}")
            }
        }
    }
}
