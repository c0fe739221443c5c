/*
 * Wraps one ConcurrentHashMap so threads share a thread-safe key-value store, each call delegating
 * to that map.
 */
package com.brasavex.app.sync

import java.util.concurrent.ConcurrentHashMap

/**
 * 并发 map 封装。
 *
 * Android 用 `ConcurrentHashMap` 实现。
 */
class SkConcurrentMap<K : Any, V : Any>() {
    private val map = ConcurrentHashMap<K, V>()

    operator fun get(key: K): V? = map[key]

    operator fun set(key: K, value: V) {
        map[key] = value
    }

    fun remove(key: K): V? = map.remove(key)

    /** 仅当 [key] 当前映射到 [value] 时才移除。 */
    fun removeIfMatch(key: K, value: V): Boolean = map.remove(key, value)

    fun clear() {
        map.clear()
    }

    val size: Int get() = map.size

    /**
     * Iteration is weakly consistent: writes made during the loop may or may not be seen.
     */
    fun forEach(action: (K, V) -> Unit) {
        for ((k, v) in map) {
            action(k, v)
        }
    }
}
