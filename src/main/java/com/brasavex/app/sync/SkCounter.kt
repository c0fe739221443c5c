/*
 * Wraps an AtomicLong so threads can read and bump one shared count without locking.
 */
package com.brasavex.app.sync

import java.util.concurrent.atomic.AtomicLong

/** 原子 Long 计数器。 */
class SkCounter(initial: Long) {
    private val counter = AtomicLong(initial)

    fun get(): Long = counter.get()

    fun incrementAndGet(): Long = counter.incrementAndGet()
}
