/*
 * Adds an Attr helper that sets a solid border of the given color, defaulting to Sk.HAIRLINE
 * width.
 */
package com.brasavex.app.ui

import com.tencent.kuikly.core.base.Attr
import com.tencent.kuikly.core.base.Border
import com.tencent.kuikly.core.base.BorderStyle
import com.tencent.kuikly.core.base.Color

/**
 * 画线工具。
 */
internal fun Attr.hairline(color: Color, width: Float = Sk.HAIRLINE) {
    border(Border(width, BorderStyle.SOLID, color))
}
