/*
 * Holds at most one platform Host at a time and forwards each InputBridge call to it. The host
 * changes only through attach, so the host in place at the moment of each call receives it.
 * Implementations must deliver results through the callbacks they are given.
 */
package com.brasavex.app.platform

/** 见 [InputBridge]。未挂宿主时：选文件/录音回报错误，其余调用即 no-op。 */
object InputBridgeHost {
    /**
     * 宿主实现接口：各平台 Activity/VC 提供真实实现。
     */
    interface Host {
        fun pickFiles(
            multi: Boolean,
            onPicked: (List<PickedFile>) -> Unit,
            onError: (String) -> Unit,
        )

        fun startVoice(
            request: VoiceRequest,
            onUploading: () -> Unit,
            onPartial: (String) -> Unit,
            onFinal: (String) -> Unit,
            onError: (String) -> Unit,
            onLevel: (Float) -> Unit,
        )
        fun stopVoice()
        fun discardVoice()

        fun copyText(text: String)

        fun localUtcOffsetMinutes(): Int

        fun openExternalUrl(url: String)
    }

    /**
     * A plain var with no synchronization.
     */
    private var host: Host? = null

    /** 挂载宿主；传 null 即解除。 */
    fun attach(h: Host?) {
        host = h
    }

    internal fun pickFiles(
        multi: Boolean,
        onPicked: (List<PickedFile>) -> Unit,
        onError: (String) -> Unit,
    ) {
        // The ?: branch fires only when host is null, because the host call returns a non-null
        // Unit. An attached host must therefore call onError itself when it fails.
        host?.pickFiles(multi, onPicked, onError) ?: onError("宿主未就绪")
    }

    internal fun startVoice(
        request: VoiceRequest,
        onUploading: () -> Unit,
        onPartial: (String) -> Unit,
        onFinal: (String) -> Unit,
        onError: (String) -> Unit,
        onLevel: (Float) -> Unit,
    ) {
        host?.startVoice(request, onUploading, onPartial, onFinal, onError, onLevel) ?: onError("宿主未就绪")
    }

    internal fun stopVoice() {
        host?.stopVoice()
    }

    internal fun discardVoice() {
        host?.discardVoice()
    }

    internal fun copyText(text: String) {
        host?.copyText(text)
    }

    /**
     * Without a host the offset is 0, meaning UTC.
     */
    internal fun localUtcOffsetMinutes(): Int = host?.localUtcOffsetMinutes() ?: 0

    internal fun openExternalUrl(url: String) {
        host?.openExternalUrl(url)
    }
}
