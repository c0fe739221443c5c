// Stands in for the cloud speech-recognition ("Service" engine) endpoint the app calls directly:
// POST <endpoint>/audio/transcriptions over HTTPS, `Authorization: Bearer <key>`, multipart form with
// `model`, `language` and a PCM16 WAV `file`; answers {"text": ...}. Recognising speech is beyond
// any package here, so the text describes the audio it received (duration, voiced segments, level).
// Its certificate (okhttp-tls, for localhost and 127.0.0.1) is written to a JKS trust store that
// the app's JVM is given with -Djavax.net.ssl.trustStore=<file>.
package com.brasavex.stubs.gateway

import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyStore
import java.util.concurrent.TimeUnit
import kotlin.math.log10
import kotlin.math.sqrt
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

internal class SpeechStandIn(
    private val key: String,
    private val port: Int,
    private val trustStore: File?,
    private val gw: GatewayStandIn,
) : Closeable {
    private val server = MockWebServer()
    val endpoint: String get() = "https://127.0.0.1:${server.port}/v1"

    fun start() {
        val held = HeldCertificate.Builder().commonName("localhost")
            .addSubjectAlternativeName("localhost").addSubjectAlternativeName("127.0.0.1")
            .duration(30, TimeUnit.DAYS).build()
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(held).build().sslSocketFactory(), false)
        trustStore?.let { file ->
            file.absoluteFile.parentFile.mkdirs()
            val ks = KeyStore.getInstance("JKS").apply { load(null, null); setCertificateEntry("brasavex-speech-standin", held.certificate) }
            file.outputStream().use { ks.store(it, "changeit".toCharArray()) }
        }
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                server.takeRequest(0, TimeUnit.MILLISECONDS)
                return transcribe(request)
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
    }

    override fun close() = server.shutdown()

    private fun error(status: Int, message: String) = MockResponse().setResponseCode(status)
        .setHeader("Content-Type", "application/json").setBody(buildJsonObject { put("error", buildJsonObject { put("message", message) }) }.toString())

    private fun transcribe(req: RecordedRequest): MockResponse {
        val path = req.requestUrl?.encodedPath.orEmpty()
        gw.note("asr", "${req.method} $path", null, null)
        if (req.method != "POST" || !path.endsWith("/audio/transcriptions")) return error(404, "not found")
        if (req.getHeader("Authorization") != "Bearer $key") return error(401, "invalid api key")
        val boundary = req.getHeader("Content-Type")?.substringAfter("boundary=", "")?.trim('"')
            ?.takeIf { it.isNotEmpty() } ?: return error(400, "multipart/form-data expected")
        val parts = multipart(req.body.clone().readByteArray(), boundary)
        val wav = parts["file"] ?: return error(400, "no file part")
        val lang = parts["language"]?.toString(Charsets.UTF_8)?.trim().orEmpty().ifEmpty { "zh" }
        val pcm = pcm16(wav) ?: return error(400, "file is not a PCM16 WAV")
        val (samples, rate) = pcm
        val text = describe(samples, rate, lang)
        return MockResponse().setHeader("Content-Type", "application/json").setBody(buildJsonObject {
            put("text", text); put("language", lang); put("duration", samples.size.toDouble() / rate)
        }.toString())
    }

    /** name -> bytes of each part of a multipart/form-data body. */
    private fun multipart(body: ByteArray, boundary: String): Map<String, ByteArray> {
        val text = String(body, Charsets.ISO_8859_1) // byte-for-byte, so indexes match the body
        val delimiter = "--$boundary"
        val out = HashMap<String, ByteArray>()
        var at = text.indexOf(delimiter)
        while (at >= 0) {
            val headStart = at + delimiter.length
            if (text.startsWith("--", headStart)) break
            val headEnd = text.indexOf("\r\n\r\n", headStart).takeIf { it >= 0 } ?: break
            val next = text.indexOf("\r\n$delimiter", headEnd + 4).takeIf { it >= 0 } ?: break
            val name = Regex("name=\"([^\"]*)\"").find(text.substring(headStart, headEnd))?.groupValues?.get(1)
            if (name != null) out[name] = body.copyOfRange(headEnd + 4, next)
            at = next + 2
        }
        return out
    }

    /** The first channel's samples and the sample rate of a PCM16 WAV, or null. */
    private fun pcm16(wav: ByteArray): Pair<ShortArray, Int>? {
        if (wav.size < 12 || String(wav, 0, 4, Charsets.US_ASCII) != "RIFF" || String(wav, 8, 4, Charsets.US_ASCII) != "WAVE") return null
        val b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        var pos = 12
        var channels = 0; var rate = 0; var bits = 0
        while (pos + 8 <= wav.size) {
            val id = String(wav, pos, 4, Charsets.US_ASCII)
            val size = b.getInt(pos + 4).let { if (it < 0 || pos + 8 + it > wav.size) wav.size - pos - 8 else it }
            if (id == "fmt ") {
                if (b.getShort(pos + 8).toInt() != 1) return null
                channels = b.getShort(pos + 10).toInt(); rate = b.getInt(pos + 12); bits = b.getShort(pos + 22).toInt()
            } else if (id == "data") {
                if (bits != 16 || channels < 1 || rate <= 0) return null
                val frames = size / (2 * channels)
                return ShortArray(frames) { b.getShort(pos + 8 + it * 2 * channels) } to rate
            }
            pos += 8 + size + (size and 1)
        }
        return null
    }

    private fun dbfs(rms: Double) = if (rms <= 0.0) -96 else (20 * log10(rms / 32768.0)).toInt().coerceAtLeast(-96)

    /** Duration, voiced segments (20 ms frames above -45 dBFS, split by 200 ms of quiet), mean and peak level. */
    private fun describe(samples: ShortArray, rate: Int, lang: String): String {
        val seconds = samples.size.toDouble() / rate
        val rms = sqrt(samples.fold(0.0) { acc, v -> acc + v.toDouble() * v } / samples.size.coerceAtLeast(1))
        val peak = samples.maxOfOrNull { kotlin.math.abs(it.toInt()) } ?: 0
        val frame = (rate / 50).coerceAtLeast(1)
        var segments = 0; var quiet = 10
        for (start in samples.indices step frame) {
            val end = (start + frame).coerceAtMost(samples.size)
            val fr = sqrt((start until end).sumOf { samples[it].toDouble() * samples[it] } / (end - start))
            if (dbfs(fr) > -45) { if (quiet >= 10) segments++; quiet = 0 } else quiet++
        }
        val sec = "%.1f".format(seconds)
        return if (lang.startsWith("en")) "(speech $sec s, $segments segments, mean ${dbfs(rms)} dBFS, peak ${dbfs(peak.toDouble())} dBFS)"
        else "（语音 $sec 秒，$segments 段，平均 ${dbfs(rms)} dBFS，峰值 ${dbfs(peak.toDouble())} dBFS）"
    }
}
