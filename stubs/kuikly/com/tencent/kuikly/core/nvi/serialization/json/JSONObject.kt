// Stand-in for Tencent Kuikly (core JSON): the JSONObject pages receive as page params and event
// data. Backed by a map; nested maps read as JSONObjects.
package com.tencent.kuikly.core.nvi.serialization.json

class JSONObject(map: Map<String, Any?> = emptyMap()) {
    val krMap: Map<String, Any?> = LinkedHashMap(map)

    /** The value as text; "" when missing or null. */
    fun optString(key: String): String = krMap[key]?.toString() ?: ""

    /** The value as a number; 0.0 when missing or not a number. */
    fun optDouble(key: String): Double = when (val v = krMap[key]) {
        is Number -> v.toDouble()
        is String -> v.toDoubleOrNull() ?: 0.0
        else -> 0.0
    }

    fun optJSONObject(key: String): JSONObject? = when (val v = krMap[key]) {
        is JSONObject -> v
        is Map<*, *> -> JSONObject(v.entries.associate { (k, x) -> k.toString() to x })
        else -> null
    }

    override fun toString(): String = krMap.toString()
}
