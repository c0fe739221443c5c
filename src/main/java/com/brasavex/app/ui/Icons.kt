package com.brasavex.app.ui

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer

/** 图标原语: 固定 name / color, 默认 20 大小。 */
fun ViewContainer<*, *>.icon(name: String, color: Color, size: Float = 20f) = skIconImage({ name }, { color }, size)

/** 返回一个在容器内画 icon 的 block, 供需要 `ViewContainer.() -> Unit` 的地方使用。 */
fun skIcon(name: String, color: Color, size: Float = 20f): ViewContainer<*, *>.() -> Unit =
    { icon(name, color, size) }

/** 动态变体: `name()`/`color()` 在 attr 内求值。 */
fun ViewContainer<*, *>.iconLive(name: () -> String, color: () -> Color, size: Float = 20f) = skIconImage(name, color, size)

/** Color → 6 位 hex (drawable tint 用 RRGGBB)。 */
fun Color.hex6(): String = (hexColor and 0xFFFFFF).toString(16).padStart(6, '0')
