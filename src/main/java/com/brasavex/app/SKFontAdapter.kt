/*
 * Supplies Kuikly font lookups; the family name is ignored and the callback fires at once with
 * null.
 */
package com.brasavex.app

import android.graphics.Typeface
import com.tencent.kuikly.core.render.android.adapter.IKRFontAdapter

/**
 * 字体适配器：一律回调 null，即使用系统字体。
 */
object SKFontAdapter : IKRFontAdapter {
    override fun getTypeface(fontFamily: String, result: (Typeface?) -> Unit) = result(null)
}
