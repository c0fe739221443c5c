// Stand-in for Tencent Kuikly (core base value types): Color, Border, BoxShadow, ColorStop,
// Direction, Translate, Rotate, Animation. Written from this project's callers.
package com.tencent.kuikly.core.base

/** ARGB colour (0xAARRGGBB). */
data class Color(val hexColor: Long) {
    constructor(argb: Int) : this(argb.toLong() and 0xFFFFFFFFL)

    companion object {
        val WHITE = Color(0xFFFFFFFFL)
        val TRANSPARENT = Color(0L)
    }
}

enum class BorderStyle { SOLID }

data class Border(val lineWidth: Float, val lineStyle: BorderStyle, val color: Color)

data class BoxShadow(val offsetX: Float, val offsetY: Float, val shadowRadius: Float, val shadowColor: Color)

data class ColorStop(val color: Color, val stopIn01: Float)

enum class Direction { TO_BOTTOM, TO_RIGHT }

/** Translation: percentages of the view's size plus offsets in dp. */
data class Translate(val percentageX: Float, val percentageY: Float, val offsetX: Float)

data class Rotate(val angle: Float)

/** A timing curve and duration (seconds) for [Attr.animate]. */
class Animation private constructor(val curve: String, val durationS: Float) {
    override fun toString(): String = "$curve($durationS)"

    companion object {
        fun easeInOut(durationS: Float): Animation = Animation("easeInOut", durationS)

        fun easeOut(durationS: Float): Animation = Animation("easeOut", durationS)
    }
}
