package com.brasavex.app

import android.app.Application

/**
 * BrasaVex 自定义 Application：记录启动打点，并保存进程级实例。
 */
class BrasaVexApplication : Application() {

    companion object {
        /** 进程级唯一实例。 */
        lateinit var application: Application
            private set
    }

    override fun onCreate() {
        super.onCreate()
        // Until the next line runs, reading application throws
        // UninitializedPropertyAccessException.
        BrasaVex.markStartup("Application.onCreate")
        application = this
    }
}
