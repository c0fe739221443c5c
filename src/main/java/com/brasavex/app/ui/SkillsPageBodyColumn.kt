/*
 * Function object that styles a container as the page root: theme base background, filling
 * available space and stacking children vertically.
 */
package com.brasavex.app.ui

import com.tencent.kuikly.core.base.ContainerAttr
import com.tencent.kuikly.core.layout.FlexDirection

/** 页面根容器属性：铺满并纵向排布。 */
class SkillsPageBodyColumn(
    private val page: SkillsPage,
) : (ContainerAttr) -> Unit {
    override fun invoke(attr: ContainerAttr) {
        attr.backgroundColor(page.th.bgBase)
        attr.flex(1f)
        attr.flexDirection(FlexDirection.COLUMN)
    }
}
