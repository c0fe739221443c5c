/*
 * Exposes input capabilities to UI code as a thin facade. The on-device voice checks go to
 * OfflineVoice, and every other call is forwarded unchanged to InputBridgeHost, which routes it to
 * the currently attached platform host. Results come back only through the supplied callbacks,
 * never as return values, apart from the availability flag and the UTC offset.
 */
package com.brasavex.app.platform

/**
 * 暴露给 Compose/Swift 的输入能力，结果通过回调送回。
 *
 * 录音家族：
 *  - [startVoice]：开录并流式上屏
 *  - [stopVoice]：提交——收尾→终稿回调
 *  - [discardVoice]：取消——立停不转写
 */
object InputBridge {
    /** 本机离线语音是否可用（无门禁码即可用）。 */
    fun onDeviceVoiceAvailable(): Boolean = OfflineVoice.gateCode() == null

    /** 预热本机语音。 */
    fun prewarmOnDeviceVoice() { OfflineVoice.prewarm() }

    /**
     * 弹出系统文件选择器，[multi] 决定是否多选。
     */
    fun pickFiles(
        multi: Boolean,
        onPicked: (List<PickedFile>) -> Unit,
        onError: (String) -> Unit,
    ) {
        InputBridgeHost.pickFiles(multi, onPicked, onError)
    }

    /**
     * 按 [request] 开始录音并流式上屏。注册回调：
     *  - [onUploading]：开始上传
     *  - [onPartial]：边说边送的增量
     *  - [onFinal]：终稿
     *  - [onError]：失败原因
     *  - [onLevel]：音量 0..1
     */
    fun startVoice(
        request: VoiceRequest,
        onUploading: () -> Unit,
        onPartial: (String) -> Unit,
        onFinal: (String) -> Unit,
        onError: (String) -> Unit,
        onLevel: (Float) -> Unit,
    ) {
        // Unlike HybridVoice.start, onLevel is required here.
        InputBridgeHost.startVoice(request, onUploading, onPartial, onFinal, onError, onLevel)
    }

    /** 提交当前录音。 */
    fun stopVoice() {
        // This reaches whichever host is attached now, which need not be the one that started the
        // recording.
        InputBridgeHost.stopVoice()
    }

    /** 取消当前录音（弃稿）。 */
    fun discardVoice() {
        InputBridgeHost.discardVoice()
    }

    /** 把文本写入系统剪贴板。 */
    fun copyText(text: String) {
        InputBridgeHost.copyText(text)
    }

    /** 当前本机时区 UTC 偏移（分钟）。 */
    fun localUtcOffsetMinutes(): Int = InputBridgeHost.localUtcOffsetMinutes()

    /** 在系统默认浏览器打开外链。 */
    fun openExternalUrl(url: String) {
        InputBridgeHost.openExternalUrl(url)
    }
}
