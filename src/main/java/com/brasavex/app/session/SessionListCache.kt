/*
 * Caches the recent session list as JSON text in StateCache under one file key, tagged with the
 * account scope it was saved for. save wraps the items together with that scope, and load reads
 * the stored text and hands it to parse. parse returns the items only when the stored acct equals
 * the caller's scope. clear overwrites the file with an empty string, which parse then treats as a
 * miss because parsing it throws.
 */
package com.brasavex.app.session

import com.brasavex.app.platform.StateCache
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

// 最近会话列表缓存，存于 StateCache，仅缓存 JSON。
//
// 安全：会话元数据（标题/摘要）也算敏感数据。所以本缓存采用 **ACCT 绑定 + 可整体清除**：
//   - ACCT 绑定：load(scope) 要求缓存携带的账号与传入账号一致，不一致视为 miss，
//     绝不把上一个账号的列表露给新登录；
//   - 可整体清除：clear() 清空缓存文件，磁盘上不再残留会话标题；
//   - 写入做大小上限保护（超大跳过），读取容错 try/catch；避免 OOM / 坏数据拖垮 UI。
object SessionListCache {

    private const val FILE = "session-list"
    // 最近会话列表的大小上限（字符数）。超过则跳过写入，防异常超大数据挤爆磁盘。
    private const val MAX_CHARS = 512 * 1024

    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    // 写入：ACCT 绑定，仅当有数据才写；超大直接跳过。
    fun save(items: List<JsonObject>, scope: String) {
        // An empty list returns before writing, so whatever was cached earlier stays on disk.
        if (items.isEmpty()) return
        runCatching {
            val payload = buildJsonObject {
                put("acct", scope)
                put("items", buildJsonArray { items.forEach { add(it) } })
            }.toString()
            // The limit counts UTF-16 chars of the whole payload: a 600,000-char payload exceeds
            // 524,288 and is not written.
            if (payload.length > MAX_CHARS) {
                println("[SK] session/list cache skip (${payload.length} chars)")
                return
            }
            StateCache.write(FILE, payload)
        }
    }

    // 清除：清空缓存文件，磁盘上不再残留会话标题/摘要。
    fun clear() { runCatching { StateCache.write(FILE, "") } }

    // text：磁盘上的缓存文本（纯函数，可测，无平台依赖）；scope：当前登录账号（用于绑定校验）。
    // 不命中（无/损坏/账号不符）→ 空列表。校验 acct 相等是隐私关键：绝不跨账号露出列表。
    fun parse(text: String?, scope: String): List<JsonObject> = runCatching {
        if (text == null) return@runCatching emptyList()
        // Parse errors, or a top-level value that is not an object, throw and fall through to
        // getOrDefault as an empty list.
        val o = json.parseToJsonElement(text).jsonObject
        // toString keeps the JSON quotes, so a stored "u1" becomes u1 after trimming. A missing
        // acct gives null and never equals scope.
        val cachedAcct = o["acct"]?.toString()?.trim('"')
        if (cachedAcct != scope) return@runCatching emptyList()          // 账号不符 → miss，绝不露旧号列表
        (o["items"] as? JsonArray)?.mapNotNull { it as? JsonObject } ?: emptyList()
    }.getOrDefault(emptyList())

    fun load(scope: String): List<JsonObject> = parse(StateCache.read(FILE), scope)

    // 导出当前缓存文本；读取失败返回 null。
    fun readText(): String? = runCatching { StateCache.read(FILE) }.getOrNull()
}
