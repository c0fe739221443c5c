/*
 * Plain JUnit tests for the pure helpers behind voice input: the encoded transcript record of
 * RecordingSession with its recovery, save throttle, limits and clock; text joining and gating in
 * OfflineAsr and HybridAsr; and request building, reply parsing, silence, sample cap and
 * segmenting in ParaAsr.
 */
package com.brasavex.app

import com.brasavex.app.voice.HybridAsr
import com.brasavex.app.voice.OfflineAsr
import com.brasavex.app.voice.ParaAsr
import com.brasavex.app.voice.RecordingSession
import com.brasavex.app.voice.RecordingSession.RecoveryDecision.Deliver
import com.brasavex.app.voice.RecordingSession.RecoveryDecision.MoveToLast
import com.brasavex.app.voice.RecordingSession.TranscriptStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules voice input rests on (job 25): the kept live transcript, text joining, the cloud request and its segments. */
class VoiceRulesTest {
    /**
     * A version 2 record whose text holds a | and Chinese, so the round trip below must keep a
     * separator inside the text intact.
     */
    private val rec = RecordingSession.VoiceTranscriptRecord(2, "owner-1", "ses-1", "rec-1", 1_700_000_000_000, TranscriptStatus.Recording, "a|b 你好")

    @Test
    fun liveTranscriptIsKeptThrottledAndRecoveredOnlyForItsOwner() {
        assertEquals(rec, RecordingSession.decode(RecordingSession.encode(rec)))
        val anonymous = rec.copy(ownerId = null, sessionId = null, status = TranscriptStatus.Finishing)
        assertEquals(anonymous, RecordingSession.decode(RecordingSession.encode(anonymous)))
        // Each rejected string breaks one rule: version 1, blank recording id, a non-numeric fifth
        // field, unknown status Paused, empty text or a missing text field.
        for (bad in listOf(null, "", "1|o|s|r|1|Recording|text", "2|o|s||1|Recording|text", "2|o|s|r|x|Recording|text",
            "2|o|s|r|1|Paused|text", "2|o|s|r|1|Recording|", "2|o|s|r|1|Recording")) assertNull(bad, RecordingSession.decode(bad))

        // Deliver only when the record has an owner matching the current one; any other case,
        // including no record, gives MoveToLast.
        assertEquals(Deliver, RecordingSession.recoveryDecision(rec, "owner-1"))
        assertEquals(MoveToLast, RecordingSession.recoveryDecision(rec, "owner-2"))
        assertEquals(MoveToLast, RecordingSession.recoveryDecision(rec, null))
        assertEquals(MoveToLast, RecordingSession.recoveryDecision(anonymous, "owner-1"))
        assertEquals(MoveToLast, RecordingSession.recoveryDecision(null, "owner-1"))

        // Saves only changed, non-empty text at least 1000 past the first argument: 1999 minus
        // 1000 is 999 and is refused, 2000 minus 1000 passes.
        assertTrue(RecordingSession.shouldPersist(0, 5, null, "a"))
        assertFalse(RecordingSession.shouldPersist(0, 5, null, ""))
        assertFalse(RecordingSession.shouldPersist(1_000, 5_000, "a", "a"))
        assertFalse(RecordingSession.shouldPersist(1_000, 1_999, "a", "ab"))
        assertTrue(RecordingSession.shouldPersist(1_000, 2_000, "a", "ab"))
        assertEquals(RecordingSession.CLOUD_MAX_SECONDS, RecordingSession.limitSecondsFor("service"))
        assertEquals(0, RecordingSession.limitSecondsFor("hybrid"))
        // 188000 ms is 188 s, shown 3:08; 3933000 ms is one hour, 5 minutes and 33 s, so an hour
        // field appears; negative input shows 0:00.
        assertEquals("3:08", RecordingSession.clock(188_000))
        assertEquals("1:05:33", RecordingSession.clock(3_933_000))
        assertEquals("0:00", RecordingSession.clock(-5))
    }

    @Test
    fun segmentsJoinAndHybridPrefersTheCloudText() {
        // Latin segments join with a space; after Chinese or a full stop 。 no space is added; an
        // empty left side gives the right.
        assertEquals("abc def", OfflineAsr.joinSegment("abc", "def"))
        assertEquals("你好abc", OfflineAsr.joinSegment("你好", "abc"))
        assertEquals("ok。好", OfflineAsr.joinSegment("ok。", "好"))
        assertEquals("x", OfflineAsr.joinSegment("", "x"))
        assertEquals("hello world", OfflineAsr.displayText("hello", "  world "))
        // Trimmed cloud text wins unless it is blank or null, then the trimmed local text is used.
        assertEquals("cloud", HybridAsr.preferFinal("  cloud ", "local"))
        assertEquals("local", HybridAsr.preferFinal(" ", " local "))
        assertEquals("local", HybridAsr.preferFinal(null, "local"))
        assertEquals("fixed tail", HybridAsr.compose("fixed", "tail "))
        assertFalse(HybridAsr.shouldRefine("hi", 6_399))
        assertTrue(HybridAsr.shouldRefine("hi", 6_400))
        assertFalse(HybridAsr.shouldRefine(" ", 16_000))
        // The ABI error is reported before the model error, null means both pass, and ABI names
        // match regardless of case.
        assertEquals("asr-abi", OfflineAsr.gate(abiSupported = false, modelPresent = false))
        assertEquals("asr-model-missing", OfflineAsr.gate(abiSupported = true, modelPresent = false))
        assertNull(OfflineAsr.gate(OfflineAsr.supportsAbi(listOf("x86_64", "ARM64-V8A")), true))
        assertFalse(OfflineAsr.supportsAbi(listOf("x86_64", "armeabi-v7a")))
    }

    @Test
    fun cloudRequestAndReply() {
        val url = "https://asr.test/v1/audio/transcriptions"
        // Whitespace, a trailing slash and an already complete path all normalise to one URL.
        for (e in listOf(" https://asr.test/v1/ ", "https://asr.test/v1", "https://asr.test/v1/audio/transcriptions/")) assertEquals(url, ParaAsr.transcriptionsUrl(e))
        assertEquals("zh", ParaAsr.langCode("zh-CN")); assertEquals("en", ParaAsr.langCode("en-US")); assertNull(ParaAsr.langCode("ja-JP"))
        val wav = ParaAsr.wavBytes(shortArrayOf(1, -2), 2)
        // Two 16-bit samples give a 44-byte header plus 4 little-endian data bytes: 1 becomes 1, 0
        // and -2 becomes -2, -1.
        assertEquals(48, wav.size)
        assertEquals(listOf<Byte>(1, 0, -2, -1), wav.takeLast(4))
        val withLang = String(ParaAsr.multipartBody(wav, "B", lang = "en"), Charsets.ISO_8859_1)
        // ISO-8859-1 maps each byte to one char; the language part appears only when lang is
        // given.
        assertTrue(withLang.contains("name=\"model\"\r\n\r\n${ParaAsr.MODEL}\r\n") && withLang.contains("name=\"language\"\r\n\r\nen\r\n") && withLang.endsWith("\r\n--B--\r\n"))
        assertFalse(String(ParaAsr.multipartBody(wav, "B", lang = null), Charsets.ISO_8859_1).contains("language"))
        assertEquals("你好", ParaAsr.parseText("""{"text":"你好","duration":1.0}"""))
        assertNull(ParaAsr.parseText("""{"text":7}"""))
        assertNull(ParaAsr.parseText("<html>"))
        assertTrue(ParaAsr.isSilent(0.001f, 16_000)); assertTrue(ParaAsr.isSilent(0.5f, 0)); assertFalse(ParaAsr.isSilent(0.01f, 1))
        val r = ParaAsr.Recorder(maxSeconds = 1)
        r.append(ShortArray(20_000) { 5 }, 20_000)
        // With maxSeconds 1 the recorder keeps 16000 of the 20000 samples and reports full.
        assertEquals(16_000, r.sampleCount); assertTrue(r.isFull())
    }

    @Test
    fun segmenterCutsAfterASentenceOrAtTheLongestSegment() {
        // 16 samples per ms; loud stretches alternate ±3000, quiet ones are zeros, so 200 ms of
        // quiet is 3200 samples and speech starts at 3200.
        fun pcm(vararg parts: Pair<Int, Boolean>): ShortArray = parts.flatMap { (ms, loud) -> List(ms * 16) { i -> if (loud) (if (i % 2 == 0) 3000 else -3000).toShort() else 0.toShort() } }.toShortArray()
        val seg = ParaAsr.Segmenter()
        val sentence = pcm(200 to false, 1200 to true, 300 to false, 500 to true)
        assertEquals(3200, seg.speechStart(sentence, 0))
        val cut = seg.nextCut(sentence, 3200)!!
        // The cut falls in the 300 ms pause after 1200 ms of speech, between 1400 and 1700 ms from
        // the start.
        assertTrue("$cut", cut in 1400 * 16..1700 * 16)
        assertNull(seg.nextCut(pcm(600 to true, 300 to false, 300 to true), 0))    // a pause before 1 s of speech does not cut
        assertNull(seg.nextCut(pcm(2000 to false), 0))                              // silence is never cut
        val long = pcm(3100 to true)
        val forced = seg.nextCut(long, 0)!!
        // 3100 ms of unbroken speech has no pause, so the cut is forced at or after 16000 samples
        // and within the buffer.
        assertTrue("$forced", forced >= 16_000 && forced <= long.size)
        // With 3200 as third argument no start is found; the quiet lead-in is exactly 3200
        // samples.
        assertNull(seg.speechStart(sentence, 0, 3200))
    }
}
