// Stand-in for Tencent Kuikly (core layout): the flex enums the pages set and Frame, a view's
// geometry. There is no flexbox engine: a frame holds what the attributes set (width, height,
// absolute position), zeros elsewhere.
package com.tencent.kuikly.core.layout

enum class FlexDirection { COLUMN, ROW }

enum class FlexAlign { CENTER, FLEX_START, FLEX_END, STRETCH }

enum class FlexJustifyContent { CENTER, FLEX_END, SPACE_BETWEEN }

enum class FlexWrap { WRAP }

class Frame(var x: Float = 0f, var y: Float = 0f, var width: Float = 0f, var height: Float = 0f) {
    override fun toString(): String = "Frame($x, $y, $width, $height)"
}
