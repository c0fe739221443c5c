/*
 * Sizes the body scroller to fill the remaining height at the page's full view width.
 */
package com.brasavex.app.ui

import com.tencent.kuikly.core.views.ScrollerAttr

/** 列表滚动区属性：占满剩余高度、宽度与页面一致。 */
class SkillsPageBodyScroller(
    private val page: SkillsPage,
) : (ScrollerAttr) -> Unit {
    override fun invoke(attr: ScrollerAttr) {
        attr.flex(1f)
        attr.width(page.pagerData.pageViewWidth)
    }
}
