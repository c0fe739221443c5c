/*
 * Shared JSON settings and field readers for gateway messages. The helpers read the working
 * directory and the default route from a describe object, read typed fields that give null or an
 * empty list when a field is missing, and build text prompt parts. str, obj and arr also give null
 * when a value has the wrong type, but lng and bln throw when the value is an object or an array.
 */
package com.brasavex.app.protocol

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/** ignoreUnknownKeys：网关多出的字段不报错。 */
val Json: Json = Json {
    ignoreUnknownKeys = true
    // Strict parsing: unquoted keys or values make decoding fail.
    isLenient = false
}

/**
 * 新建对话的工作目录——**网关 describe 的 cwd，就这一个来源**。没有或为空白就 throw
 * `protocol/missing-cwd`，不填默认值。
 */
fun requireHostCwd(describe: JsonObject): String =
    describe.str("cwd")?.takeIf(String::isNotBlank)
        ?: throw RpcException("protocol/missing-cwd", "\u7f51\u5173\u672a\u8fd4\u56de\u5de5\u4f5c\u76ee\u5f55")

/**
 * describe 的默认路由（`provider` / `model`）——两个字段**缺一不可**，任一缺失或为空白则返回 null。
 */
fun hostDefaultRoute(describe: JsonObject): Pair<String, String>? {
    // Returns null at the first missing or blank field, so a pair is only built when both are
    // present.
    val provider = describe.str("provider")?.takeIf(String::isNotBlank) ?: return null
    val model = describe.str("model")?.takeIf(String::isNotBlank) ?: return null
    return provider to model
}

/**
 * JSON null gives null, and a number gives its text, so 5 becomes "5".
 */
fun JsonObject.str(key: String): String? = this[key]?.let { (it as? JsonPrimitive)?.contentOrNull }
/**
 * A quoted "12" still parses to 12.
 */
fun JsonObject.lng(key: String): Long? = this[key]?.jsonPrimitive?.longOrNull
fun JsonObject.bln(key: String): Boolean? = this[key]?.jsonPrimitive?.booleanOrNull
fun JsonObject.obj(key: String): JsonObject? = this[key] as? JsonObject
/**
 * A missing key or a non-array value gives an empty list, and items that are null or not
 * primitives are dropped.
 */
fun JsonObject.strArr(key: String): List<String> =
    (this[key] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull } ?: emptyList()
/**
 * Unlike strArr, a missing key gives null. Non-object items are dropped, so [1, {}] yields one
 * object.
 */
fun JsonObject.arr(key: String): List<JsonObject>? =
    (this[key] as? JsonArray)?.mapNotNull { it as? JsonObject }

// 两参数形式：同名接收者版本的转调，供 `str(o, "k")` 写法的调用方使用。
@JvmName("strOf") fun str(o: JsonObject, key: String): String? = o.str(key)
@JvmName("lngOf") fun lng(o: JsonObject, key: String): Long? = o.lng(key)
@JvmName("blnOf") fun bln(o: JsonObject, key: String): Boolean? = o.bln(key)
@JvmName("objOf") fun obj(o: JsonObject, key: String): JsonObject? = o.obj(key)
@JvmName("strArrOf") fun strArr(o: JsonObject, key: String): List<String> = o.strArr(key)
@JvmName("arrOf") fun arr(o: JsonObject, key: String): List<JsonObject>? = o.arr(key)

/** prompt 的 parts 单条文本。 */
fun textPart(text: String): JsonObject = buildJsonObject {
    put("type", "text")
    put("text", text)
}
