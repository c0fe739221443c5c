/*
 * Starts hybrid voice capture. It checks the key and endpoint, then hands recording to
 * OfflineVoice together with a Bridge that sends the round's PCM to the cloud through
 * ParaVoice.uploadOnce. Endpoint URL, key and language code are built into one Ctx at start, so
 * later settings changes do not reach a running session. Stop, abort and the status queries pass
 * straight through to OfflineVoice.
 */
package com.brasavex.app.platform

import android.util.Log
import com.brasavex.app.voice.ParaAsr
import com.brasavex.app.voice.RecordingSession

/**
 * 混合模式总编排：本地流中预览 → 停录后云端改正一遍 → 终稿再上传一次。
 *
 * 全部复用现成零件：
 *  - 录音/流识别/终稿上传全在 [OfflineVoice]（它持有云收尾钩子）；
 *  - 云收尾 = [ParaVoice.uploadOnce]。
 * 这里只做「开录时把端点/密钥/语言定死」的几行胶水。
 */
object HybridVoice {
    private const val TAG = "SK-Hybrid"

    fun start(
        endpoint: String,
        key: String,
        langTag: String,
        onUploading: () -> Unit,
        onPartial: (String) -> Unit,
        onFinal: (String) -> Unit,
        onError: (String) -> Unit,
        onLevel: ((Float) -> Unit)? = null,
    ): Boolean {
        // 缺密钥 = 未配置。
        if (key.isBlank()) {
            // A blank key reports ERR_KEY and returns false before any recording begins.
            onError(ParaVoice.ERR_KEY)
            return false
        }
        val ep = endpoint.trim()
        if (!ep.startsWith("https://")) {
            // Only the first 24 characters of the endpoint are logged.
            Log.w(TAG, "拒绝非 HTTPS 端点：${ep.take(24)}…")
            onError(ParaVoice.ERR_INSECURE)
            return false
        }
        // Both hooks share this one Ctx.
        val ctx = ParaVoice.Ctx(ParaAsr.transcriptionsUrl(ep), key, ParaAsr.langCode(langTag))
        return OfflineVoice.start(
            onPartial, onFinal, onError, onLevel, onUploading,
            bridge = Bridge(ctx),
            maxSeconds = RecordingSession.limitSecondsFor(VoiceRequest.ENGINE_HYBRID),
        )
    }

    fun stop() = OfflineVoice.stop()

    fun abort() = OfflineVoice.abort()

    fun isRecording() = OfflineVoice.isRecording()

    fun isStarting() = OfflineVoice.isStarting()

    /** 统一上传管线的桥接实现：两个钩子都是「拿本轮录音上传一次，成功用云文本、失败保留本机预览」。 */
    private class Bridge(private val ctx: ParaVoice.Ctx) : OfflineVoice.CloudBridge {
        override fun refine(pcm: ShortArray, localText: String): String? = upload(pcm, "改正")
        override fun finalText(pcm: ShortArray, localText: String): String? = upload(pcm, "终稿")

        private fun upload(pcm: ShortArray, what: String): String? {
            // Empty audio skips the network call and returns null.
            if (pcm.isEmpty()) return null
            return when (val r = ParaVoice.uploadOnce(pcm, ctx)) {
                is ParaVoice.Up.Ok -> r.text
                is ParaVoice.Up.Fail -> {
                    // Only the failure code is logged, never the audio or the key.
                    Log.w(TAG, "$what 云端失败（保留本机文本）: ${r.code}")
                    null
                }
            }
        }
    }
}
