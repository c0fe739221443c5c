/*
 * Stand-in for the on-device speech recognizer engine: a native streaming transducer that loads the
 * model assets asr/encoder.onnx, decoder.onnx, joiner.onnx and tokens.txt (arm64-v8a only). That
 * engine is outside this project's code and no registry serves it here, so this stand-in only
 * declares the calls OfflineVoice makes; constructing it fails with "engine not bundled", which
 * OfflineVoice reports as asr-engine-init.
 */
package com.brasavex.asr

import android.content.res.AssetManager

class TransducerRecognizer(
    assets: AssetManager,
    modelDir: String,
    sampleRate: Int,
    trailingSilenceS: Float,
    maxUtteranceS: Float,
) : AutoCloseable {
    init {
        throw UnsupportedOperationException("on-device ASR engine is not bundled in this build")
    }

    /** Feeds 16 kHz mono samples in [-1, 1]. */
    fun accept(samples: FloatArray, count: Int) {}

    /** The hypothesis of the open segment. */
    fun text(): String = ""

    /** True once the open segment has ended (trailing silence or maximum length). */
    fun isEndpoint(): Boolean = false

    /** Starts a new segment. */
    fun reset() {}

    override fun close() {}
}
