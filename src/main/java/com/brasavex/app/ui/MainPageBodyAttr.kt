package com.brasavex.app.ui

import com.tencent.kuikly.core.base.ContainerAttr
import com.tencent.kuikly.core.layout.FlexDirection

/** MainPage body 容器 attr: 背景色、flex 1、纵向排列。 */
internal infix fun MainPage.bodyAttr(attr: ContainerAttr) { attr.backgroundColor(th.bgBase); attr.flex(1f); attr.flexDirection(FlexDirection.COLUMN) }
