// Stand-in for Tencent Kuikly (core base attributes): Attr and ContainerAttr, the style setters the
// pages call inside attr{}. Values are kept in [Attr.krProps]; sizes and positions also go to the
// view's frame. Written from this project's callers.
package com.tencent.kuikly.core.base

import com.tencent.kuikly.core.layout.FlexAlign
import com.tencent.kuikly.core.layout.FlexDirection
import com.tencent.kuikly.core.layout.FlexJustifyContent
import com.tencent.kuikly.core.layout.FlexWrap

/**
 * Unlike Kuikly, where these setters feed the flex layout and the frame comes from layout, this
 * stub only records values in krProps. The frame is written directly and only by width, height,
 * left, and the top and left of absolutePosition. Bottom, right, margins and max/min sizes never
 * move it.
 */
open class Attr {
    var krView: DeclarativeBaseView<*, *>? = null
        internal set

    /** Every attribute value set so far, by name. */
    val krProps = LinkedHashMap<String, Any?>()

    fun krSet(key: String, value: Any?) {
        krProps[key] = value
    }

    fun width(width: Float) {
        krSet("width", width)
        krView?.frame?.width = width
    }

    fun height(height: Float) {
        krSet("height", height)
        krView?.frame?.height = height
    }

    fun maxWidth(maxWidth: Float) = krSet("maxWidth", maxWidth)

    fun maxHeight(maxHeight: Float) = krSet("maxHeight", maxHeight)

    fun minHeight(minHeight: Float) = krSet("minHeight", minHeight)

    fun flex(flex: Float) = krSet("flex", flex)

    fun backgroundColor(color: Color) = krSet("backgroundColor", color)

    fun backgroundLinearGradient(direction: Direction, vararg colorStops: ColorStop) =
        krSet("backgroundLinearGradient", listOf(direction) + colorStops.toList())

    fun border(border: Border) = krSet("border", border)

    fun borderRadius(allBorderRadius: Float) = krSet("borderRadius", allBorderRadius)

    fun borderRadius(topLeft: Float, topRight: Float, bottomLeft: Float, bottomRight: Float) =
        krSet("borderRadius", listOf(topLeft, topRight, bottomLeft, bottomRight))

    fun boxShadow(boxShadow: BoxShadow) = krSet("boxShadow", boxShadow)

    fun opacity(opacity: Float) = krSet("opacity", opacity)

    /** Records the animation for the changes driven by [value]; the stand-in applies changes at once. */
    fun animate(animation: Animation, value: Any) = krSet("animation", animation to value)

    fun transform(rotate: Rotate) = krSet("transform", rotate)

    fun transform(translate: Translate) = krSet("transform", translate)

    fun absolutePosition(
        top: Float = Float.NaN,
        left: Float = Float.NaN,
        bottom: Float = Float.NaN,
        right: Float = Float.NaN,
    ) {
        krSet("absolutePosition", listOf(top, left, bottom, right))
        if (!top.isNaN()) krView?.frame?.y = top
        if (!left.isNaN()) krView?.frame?.x = left
    }

    fun left(left: Float) {
        krSet("left", left)
        krView?.frame?.x = left
    }

    fun right(right: Float) = krSet("right", right)

    fun alignSelf(alignSelf: FlexAlign) = krSet("alignSelf", alignSelf)

    fun margin(all: Float) = margin(all, all, all, all)

    fun margin(top: Float = Float.NaN, left: Float = Float.NaN, bottom: Float = Float.NaN, right: Float = Float.NaN) {
        if (!top.isNaN()) marginTop(top)
        if (!left.isNaN()) marginLeft(left)
        if (!bottom.isNaN()) marginBottom(bottom)
        if (!right.isNaN()) marginRight(right)
    }

    fun marginTop(top: Float) = krSet("marginTop", top)

    fun marginLeft(left: Float) = krSet("marginLeft", left)

    fun marginBottom(bottom: Float) = krSet("marginBottom", bottom)

    fun marginRight(right: Float) = krSet("marginRight", right)

    /** true clips the children to the view's bounds. */
    fun overflow(clip: Boolean) = krSet("overflow", clip)
}

open class ContainerAttr : Attr() {
    fun flexDirection(flexDirection: FlexDirection) = krSet("flexDirection", flexDirection)

    fun justifyContent(justifyContent: FlexJustifyContent) = krSet("justifyContent", justifyContent)

    fun alignItems(alignItems: FlexAlign) = krSet("alignItems", alignItems)

    fun flexWrap(flexWrap: FlexWrap) = krSet("flexWrap", flexWrap)

    fun padding(all: Float) = padding(all, all, all, all)

    fun padding(top: Float = Float.NaN, left: Float = Float.NaN, bottom: Float = Float.NaN, right: Float = Float.NaN) {
        if (!top.isNaN()) paddingTop(top)
        if (!left.isNaN()) paddingLeft(left)
        if (!bottom.isNaN()) paddingBottom(bottom)
        if (!right.isNaN()) paddingRight(right)
    }

    fun paddingTop(top: Float) = krSet("paddingTop", top)

    fun paddingLeft(left: Float) = krSet("paddingLeft", left)

    fun paddingBottom(bottom: Float) = krSet("paddingBottom", bottom)

    fun paddingRight(right: Float) = krSet("paddingRight", right)
}
