package com.brasavex.app.net

import android.content.Context

/// 进程级 Android Context 持有者（application context），由 Application / 宿主 Activity 初始化。
object SkAndroid {
    lateinit var context: Context
        private set

    fun init(context: Context) {
        this.context = context.applicationContext ?: context
    }
}
