/*
 * Stretches a scroller with flex 1 to fill the remaining space.
 */
package com.brasavex.app.ui

import com.tencent.kuikly.core.views.ScrollerAttr

/** 内容滚动区 · 占满剩余空间 */
internal object ContentScrollerAttr : (ScrollerAttr) -> Unit {
    override fun invoke(attr: ScrollerAttr) {
        attr.flex(1f)
    }
}
