/*
 * Encodes a pointer holding a session id and generation as JSON, and decodes either that form or a
 * bare id. It then checks a loaded history tail against the pointer (account scope, session and
 * generation must all match) and flags saves whose generation is older.
 */
package com.brasavex.app.session

import com.brasavex.app.protocol.lng
import com.brasavex.app.protocol.str
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

object HistoryPair {
    data class Pointer(val sid: String, val gen: Long?)

    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    fun encodePointer(sid: String, gen: Long): String =
        buildJsonObject { put("sid", sid); put("gen", gen) }.toString()

    // Accepts either a bare session id or a JSON object with "sid" and optional "gen".
    fun decodePointer(text: String?): Pointer? = runCatching {
        val t = text?.trim().orEmpty()
        if (t.isEmpty()) return@runCatching null
        // A bare id gives a pointer with no generation.
        if (!t.startsWith("{")) return@runCatching Pointer(t, null)
        val o = json.parseToJsonElement(t).jsonObject
        // If no sid is read, the whole pointer is null rather than a pointer with a blank id.
        Pointer(str(o, "sid") ?: return@runCatching null, lng(o, "gen"))
    }.getOrNull()

    fun verifyPair(
        ptr: Pointer?, tailAcct: String?, tailSid: String?, tailGen: Long?,
        scope: String, requestedSid: String? = null,
    ): Boolean {
        ptr ?: return false
        if (tailAcct != scope) return false
        if (tailSid != ptr.sid) return false
        if (requestedSid != null && tailSid != requestedSid) return false
        // A pointer without a generation matches only a tail that also has none.
        val want = ptr.gen ?: return tailGen == null
        return tailGen == want
    }

    // A save is stale when its generation is older than the one the pointer records.
    fun isStaleSave(ptr: Pointer?, gen: Long): Boolean {
        // With no pointer or no generation nothing is stale; if the pointer holds gen 5, then 4 is
        // stale and 5 is not.
        val want = ptr?.gen ?: return false
        return gen < want
    }
}
