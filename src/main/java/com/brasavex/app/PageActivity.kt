package com.brasavex.app

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.widget.FrameLayout
import com.brasavex.app.net.SkAndroid
import com.brasavex.app.platform.PageHostImpl
import com.brasavex.app.platform.SafeAreaInsetsBridge
import com.brasavex.app.platform.SystemBarsHost
import com.tencent.kuikly.core.render.android.expand.KuiklyRenderViewBaseDelegator
import java.lang.ref.WeakReference
import org.json.JSONObject

/**
 * PageActivity —— 托管 Kuikly 产品页面的宿主：
 * 挂载一个 [KuiklyRenderViewBaseDelegator]，渲染由 Intent 指定的 Kuikly 页面（默认 "Main"）。
 *
 * 通过 `putExtra(PageActivity.EXTRA_PAGE, "<PageName>")` 指定要渲染的页面名。
 */
class PageActivity : Activity() {

    private lateinit var delegator: KuiklyRenderViewBaseDelegator

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 由本 Activity 接管系统栏着色，并立即绘制一次。
        SystemBarsHost.attach(this)
        SystemBarsHost.paintNow(window, false)
        PageHostImpl.attach(this)
        SkAndroid.init(applicationContext)
        BrasaVex.ensureInit()
        // Set only after the setup calls above succeed; onDestroy clears it only while it still
        // points to this instance.
        current = WeakReference(this)

        // 指定要渲染的 Kuikly 页面：由 Intent Extra 给出页面名；缺省或空白时落到 "Main"。
        val pageName = intent?.getStringExtra(EXTRA_PAGE)?.takeIf { it.isNotBlank() } ?: "Main"
        Log.i("SK-Page", "PageActivity attach page=$pageName")

        val container = FrameLayout(this)
        setContentView(container)
        SafeAreaInsetsBridge.attach(container)
        delegator = KuiklyRenderViewBaseDelegator(skKuiklyDelegate())
        // 打开方传来的页面参数（JSON 文本）原样交给页面。
        val data = intent?.getStringExtra(EXTRA_PAGE_DATA)?.let { JSONObject(it) }
        val pageData = HashMap<String, Any>().apply { data?.keys()?.forEach { put(it, data.get(it)) } }
        delegator.onAttach(container, "", pageName, pageData)
    }

    @Deprecated("framework API：工程零 AndroidX")
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // 返回键直接关闭本页。
        finish()
    }

    override fun onDestroy() {
        // Identity check: an older instance destroyed after a newer one started must not clear the
        // newer reference.
        if (current?.get() === this) current = null
        SystemBarsHost.attach(null)            // 本 Activity 失活，释放系统栏接管
        PageHostImpl.detach(this)
        // If onCreate failed before delegator was assigned, the lateinit access throws here and is
        // swallowed too.
        try { delegator.onDetach() } catch (_: Throwable) {}   // 卸载失败时忽略
        super.onDestroy()
    }

    companion object {
        /** 页面名 Intent Extra 键：启动本 Activity 时据此决定渲染哪个 Kuikly 页。 */
        const val EXTRA_PAGE = "sk_page_name"

        /** 页面参数 Intent Extra 键：打开方给的 page data（JSON 文本）。 */
        const val EXTRA_PAGE_DATA = "sk_page_data"

        /** 当前活着的 PageActivity 弱引用。 */
        internal var current: WeakReference<PageActivity>? = null
    }
}
