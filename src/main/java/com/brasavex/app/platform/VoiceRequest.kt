package com.brasavex.app.platform

/**
 * The voice pipeline a capture request routes through: the language tag, the
 * engine, and for cloud engines the endpoint and key.
 */
data class VoiceRequest(
    val langTag: String,
    val engine: String = ENGINE_SYSTEM,
    val endpoint: String = "",
    val key: String = "",
) {
    /**
     * engine is a plain string compared against these values. endpoint and key default to empty
     * and matter to the cloud engines.
     */
    companion object {
        /** System speech recognizer — the default. */
        const val ENGINE_SYSTEM = "system"

        /** A configured cloud-STT endpoint (+ key). */
        const val ENGINE_SERVICE = "service"

        /** On-device recognition. */
        const val ENGINE_ON_DEVICE = "ondevice"

        /** On-device primary with the cloud endpoint as secondary. */
        const val ENGINE_HYBRID = "hybrid"
    }
}
