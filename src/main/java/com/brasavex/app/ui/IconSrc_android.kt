/*
 * Draws a named drawable as a square Image, tinted with the color's six-digit RGB hex and sized to
 * size on both sides.
 */
package com.brasavex.app.ui

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.views.Image

/** 平台 shim (android): src 用 `drawable://ic_<name>?tint=<RRGGBB>`, 宽高同为 size, resizeContain。 */
internal fun ViewContainer<*, *>.skIconImage(name: () -> String, color: () -> Color, size: Float) {
    Image {
        attr {
            src("drawable://ic_${name()}?tint=${color().hex6()}")
            width(size)
            height(size)
            resizeContain()
        }
    }
}
