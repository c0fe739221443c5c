/*
 * Container style for the settings page body: the ctx.th.bgBase background, flex 1 and a vertical
 * column.
 */
package com.brasavex.app.ui

import com.tencent.kuikly.core.base.ContainerAttr
import com.tencent.kuikly.core.layout.FlexDirection

/** 页面主体容器 · 底色 + 占满 + 纵向排列 */
internal class SettingsPageBodyAttr(private val ctx: SettingsPage) : (ContainerAttr) -> Unit {
    override fun invoke(attr: ContainerAttr) {
        attr.backgroundColor(ctx.th.bgBase)
        attr.flex(1f)
        attr.flexDirection(FlexDirection.COLUMN)
    }
}
