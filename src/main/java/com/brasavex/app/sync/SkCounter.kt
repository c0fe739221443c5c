package com.brasavex.app.sync

import java.util.concurrent.atomic.AtomicLong

/** 原子 Long 计数器。 */
actual class SkCounter actual constructor(initial: Long) {
    private val counter = AtomicLong(initial)

    actual fun get(): Long = counter.get()

    /**
     * Concurrent callers each receive a distinct value.
     */
    actual fun incrementAndGet(): Long = counter.incrementAndGet()
}
