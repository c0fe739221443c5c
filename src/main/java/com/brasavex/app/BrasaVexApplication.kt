/*
 * Runs once per process before any activity: records a startup mark, keeps the instance in a
 * companion property readable anywhere but set only here, initializes SkAndroid, and installs
 * Kuikly's image, font and router adapters.
 */
package com.brasavex.app

import android.app.Application
import com.brasavex.app.net.SkAndroid
import com.tencent.kuikly.core.render.android.adapter.KuiklyRenderAdapterManager

/**
 * BrasaVex 自定义 Application：记录启动打点，保存进程级实例，并向 Kuikly 渲染侧登记图片 / 字体 / 路由适配器。
 */
class BrasaVexApplication : Application() {

    companion object {
        /** 进程级唯一实例。 */
        lateinit var application: Application
            private set
    }

    override fun onCreate() {
        super.onCreate()
        BrasaVex.markStartup("Application.onCreate")
        application = this
        SkAndroid.init(this)
        KuiklyRenderAdapterManager.krImageAdapter = SKImageAdapter(this)
        KuiklyRenderAdapterManager.krFontAdapter = SKFontAdapter
        KuiklyRenderAdapterManager.krRouterAdapter = PageRouterAdapter()
    }
}
