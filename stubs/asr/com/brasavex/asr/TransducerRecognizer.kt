/*
 * Stand-in for the on-device speech recognizer engine: a native streaming transducer that loads the
 * model assets asr/encoder.onnx, decoder.onnx, joiner.onnx and tokens.txt (arm64-v8a only). That
 * engine is outside this project's code and no registry serves it here. This stand-in opens the model
 * files it is given (placeholders in stubs/asr/assets/asr, packaged into the app's assets), takes the
 * samples and ends a segment after the trailing silence or the longest utterance its constructor is
 * given. Recognising speech is beyond any package here, so text() describes the open segment's audio
 * (duration, voiced parts, level), as the cloud speech stand-in does.
 */
package com.brasavex.asr

import android.content.res.AssetManager
import java.util.Locale
import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.sqrt

class TransducerRecognizer(
    assets: AssetManager,
    modelDir: String,
    private val sampleRate: Int,
    trailingSilenceS: Float,
    maxUtteranceS: Float,
) : AutoCloseable {
    private val frame = (sampleRate / 50).coerceAtLeast(1)           // 20 ms frames
    private val silenceFrames = (trailingSilenceS * 50).toInt()
    private val maxSamples = (maxUtteranceS * sampleRate).toLong()

    // The open segment: samples, their energy and peak, voiced parts (frames above -45 dBFS, split by
    // 200 ms of quiet) and the quiet frames since the last voiced one.
    private var samples = 0L
    private var sumSq = 0.0
    private var peak = 0.0
    private var parts = 0
    private var quiet = 10
    private var frameSq = 0.0
    private var frameN = 0

    init {
        listOf("encoder.onnx", "decoder.onnx", "joiner.onnx", "tokens.txt").forEach { assets.open("$modelDir/$it").close() }
    }

    /** Feeds 16 kHz mono samples in [-1, 1]. */
    fun accept(samples: FloatArray, count: Int) {
        for (i in 0 until count) {
            val v = samples[i].toDouble()
            this.samples++; sumSq += v * v; frameSq += v * v
            if (abs(v) > peak) peak = abs(v)
            if (++frameN == frame) {
                if (dbfs(sqrt(frameSq / frameN)) > -45) { if (quiet >= 10) parts++; quiet = 0 } else quiet++
                frameSq = 0.0; frameN = 0
            }
        }
    }

    /** The hypothesis of the open segment. */
    fun text(): String {
        if (parts == 0) return ""
        val sec = String.format(Locale.ROOT, "%.1f", samples.toDouble() / sampleRate)
        return "(on-device $sec s, $parts voiced, mean ${dbfs(sqrt(sumSq / samples))} dBFS, peak ${dbfs(peak)} dBFS)"
    }

    /** True once the open segment has ended (trailing silence or maximum length). */
    fun isEndpoint(): Boolean = (parts > 0 && quiet >= silenceFrames) || samples >= maxSamples

    /** Starts a new segment. */
    fun reset() {
        samples = 0; sumSq = 0.0; peak = 0.0; parts = 0; quiet = 10; frameSq = 0.0; frameN = 0
    }

    override fun close() {}

    private fun dbfs(rms: Double) = if (rms <= 0.0) -96 else (20 * log10(rms)).toInt().coerceAtLeast(-96)
}
