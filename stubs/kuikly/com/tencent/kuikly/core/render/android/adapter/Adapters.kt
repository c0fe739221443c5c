// Stand-in for Tencent Kuikly (Android render side adapters): the image, font and router adapter
// contracts, HRImageLoadOption, and KuiklyRenderAdapterManager where a host registers them.
package com.tencent.kuikly.core.render.android.adapter

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import com.tencent.kuikly.core.render.android.KuiklyRenderViewContext
import org.json.JSONObject

/** An image request: [src] as set by Image's src attribute. */
data class HRImageLoadOption(val src: String) {
    val isBase64: Boolean get() = src.startsWith("data:image")
    val isAssets: Boolean get() = src.startsWith("assets://")
    val isFile: Boolean get() = src.startsWith("file://")
}

interface IKRImageAdapter {
    fun fetchDrawable(imageLoadOption: HRImageLoadOption, callback: (Drawable?) -> Unit)

    fun getDrawableWidth(kuiklyRenderViewContext: KuiklyRenderViewContext, drawable: Drawable): Float =
        drawable.intrinsicWidth.toFloat()

    fun getDrawableHeight(kuiklyRenderViewContext: KuiklyRenderViewContext, drawable: Drawable): Float =
        drawable.intrinsicHeight.toFloat()
}

interface IKRFontAdapter {
    fun getTypeface(fontFamily: String, result: (Typeface?) -> Unit)
}

/** Page navigation asked for by RouterModule; [context] is the render container's context. */
interface IKRRouterAdapter {
    fun openPage(context: Context, pageName: String, pageData: JSONObject)

    fun closePage(context: Context)
}

/** The host's adapters (process-wide). */
object KuiklyRenderAdapterManager {
    var krImageAdapter: IKRImageAdapter? = null
    var krFontAdapter: IKRFontAdapter? = null
    var krRouterAdapter: IKRRouterAdapter? = null
}
