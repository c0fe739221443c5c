package com.brasavex.app.sync

/**
 * 互斥锁封装。
 *
 * Android 用 `synchronized(monitor)` 实现，调用方使用 `lock.withLock { ... }`。
 */
class SkLock() {
    /**
     * The monitor is private so outside code cannot lock it; synchronized is reentrant, so nesting
     * withLock on one thread is allowed.
     */
    private val monitor = Any()

    fun <T> withLock(block: () -> T): T = synchronized(monitor) { block() }

    fun run(block: () -> Unit) {
        synchronized(monitor) { block() }
    }
}
