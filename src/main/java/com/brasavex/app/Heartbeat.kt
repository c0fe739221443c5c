/*
 * Logs an incrementing heartbeat count, then reposts itself on the main looper every 2000 ms after
 * its first run.
 */
package com.brasavex.app

import android.os.Handler
import android.os.Looper
import android.util.Log

/**
 * 心跳 ticker：每 2 秒打一条日志。
 */
class Heartbeat : Runnable {
    private var n = 0
    override fun run() {
        Log.i("SK-MAIN", "hb ${++n}")
        Handler(Looper.getMainLooper()).postDelayed(this, 2000)
    }
}
