// Stand-in for Tencent Kuikly (core datetime): DateTime.currentTimestamp.
package com.tencent.kuikly.core.datetime

object DateTime {
    /** Epoch milliseconds. */
    fun currentTimestamp(): Long = System.currentTimeMillis()
}
