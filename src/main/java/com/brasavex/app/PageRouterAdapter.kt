/*
 * Maps Kuikly page navigation onto Android activities. openPage always starts a PageActivity and
 * carries the page name in the sk_page_name extra and the page data in the sk_page_data extra.
 * closePage finishes the activity taken from the context, or else the one held by
 * PageActivity.current.
 */
package com.brasavex.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import com.tencent.kuikly.core.render.android.adapter.IKRRouterAdapter
import org.json.JSONObject

/**
 * 页面路由适配器：把 Kuikly 页 openPage / closePage 落到真实新页面（PageActivity）。
 */
class PageRouterAdapter : IKRRouterAdapter {
    override fun openPage(context: Context, pageName: String, pageData: JSONObject) {
        Log.i("SK-Page", "openPage $pageName")
        val intent = Intent(context, PageActivity::class.java)
            .putExtra(PageActivity.EXTRA_PAGE, pageName)
            .putExtra(PageActivity.EXTRA_PAGE_DATA, pageData.toString())
        // 非 Activity context（如 Application）补 NEW_TASK，避免 startActivity 抛异常
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    override fun closePage(context: Context) {
        // context 不是 Activity 时，退而 finish 当前页
        val target = (context as? Activity) ?: PageActivity.current?.get()
        Log.i("SK-Page", "closePage ctx=${context.javaClass.simpleName} target=$target")
        // If the context is not an Activity and PageActivity.current holds nothing live, target is
        // null and no page is closed.
        target?.finish()
    }
}
