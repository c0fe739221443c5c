// Stand-in for Tencent Kuikly (core views): the view classes, their attr/event receivers and the
// builder functions View, Text, RichText/Span, Input, TextArea, Image, Scroller, List.
// Written from this project's callers.
package com.tencent.kuikly.core.views

import com.tencent.kuikly.core.base.Attr
import com.tencent.kuikly.core.base.ClickParams
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ContainerAttr
import com.tencent.kuikly.core.base.DeclarativeBaseView
import com.tencent.kuikly.core.base.Event
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.ImageUri
import com.tencent.kuikly.core.layout.FlexDirection
import com.tencent.kuikly.core.reactive.ReactiveObserver

// ---- View (div) ----

class DivAttr : ContainerAttr()

class DivEvent : Event()

open class DivView : ViewContainer<DivAttr, DivEvent>() {
    override fun createAttr() = DivAttr()
    override fun createEvent() = DivEvent()
}

fun ViewContainer<*, *>.View(init: DivView.() -> Unit) {
    krAddChild(DivView(), init)
}

// ---- Text ----

open class TextAttr : Attr() {
    fun text(text: String) = krSet("text", text)

    fun fontSize(size: Float) = krSet("fontSize", size)

    fun lineHeight(lineHeight: Float) = krSet("lineHeight", lineHeight)

    fun color(color: Color) = krSet("color", color)

    fun fontWeightBold() = krSet("fontWeight", "700")

    fun fontWeightMedium() = krSet("fontWeight", "500")

    fun fontWeight500() = krSet("fontWeight", "500")

    fun fontWeight800() = krSet("fontWeight", "800")

    fun fontStyleItalic() = krSet("fontStyle", "italic")

    fun fontFamily(fontFamily: String) = krSet("fontFamily", fontFamily)

    fun lines(lines: Int) = krSet("lines", lines)

    fun textOverFlowTail() = krSet("textOverflow", "tail")

    fun textAlignCenter() = krSet("textAlign", "center")

    fun textAlignRight() = krSet("textAlign", "right")

    fun letterSpacing(spacing: Float) = krSet("letterSpacing", spacing)

    fun textDecorationLineThrough() = krSet("textDecoration", "lineThrough")

    fun textDecorationUnderLine() = krSet("textDecoration", "underline")
}

class TextEvent : Event()

class TextView : DeclarativeBaseView<TextAttr, TextEvent>() {
    override fun createAttr() = TextAttr()
    override fun createEvent() = TextEvent()

    /** The text shown. */
    val krText: String get() = krAttr.krProps["text"] as? String ?: ""
}

fun ViewContainer<*, *>.Text(init: TextView.() -> Unit) {
    krAddChild(TextView(), init)
}

// ---- RichText / Span ----

class RichTextAttr : TextAttr()

/** One run of styled text inside a RichText; [click] is registered on the span itself. */
class TextSpan : TextAttr() {
    var krClick: ((ClickParams) -> Unit)? = null
        private set

    fun click(handler: (ClickParams) -> Unit) {
        krClick = handler
    }
}

class RichTextView : DeclarativeBaseView<RichTextAttr, TextEvent>() {
    val krSpans = ArrayList<TextSpan>()

    override fun createAttr() = RichTextAttr()
    override fun createEvent() = TextEvent()

    val krText: String get() = krSpans.joinToString("") { it.krProps["text"] as? String ?: "" }
}

fun ViewContainer<*, *>.RichText(init: RichTextView.() -> Unit) {
    krAddChild(RichTextView(), init)
}

fun RichTextView.Span(init: TextSpan.() -> Unit) {
    val span = TextSpan()
    krSpans.add(span)
    ReactiveObserver.untracked { span.init() }
}

// ---- Input / TextArea ----

class InputAttr : Attr() {
    /** Sets the field's content. */
    fun text(text: String) {
        krSet("text", text)
        (krView as? InputView)?.krValue = text
    }

    fun fontSize(size: Float) = krSet("fontSize", size)

    fun color(color: Color) = krSet("color", color)

    fun placeholder(placeholder: String) = krSet("placeholder", placeholder)

    fun placeholderColor(color: Color) = krSet("placeholderColor", color)

    fun selectionColor(color: Color) = krSet("selectionColor", color)

    fun lines(lines: Int) = krSet("lines", lines)

    fun keyboardTypePassword() = krSet("keyboardType", "password")

    fun returnKeyTypeSend() = krSet("returnKeyType", "send")
}

class InputParams(val text: String)

class KeyboardParams(val height: Float)

class InputEvent : Event() {
    fun textDidChange(handler: (InputParams) -> Unit) = krOn(TEXT_DID_CHANGE) { handler(it as InputParams) }

    fun inputReturn(handler: (InputParams) -> Unit) = krOn(INPUT_RETURN) { handler(it as InputParams) }

    fun keyboardHeightChange(handler: (KeyboardParams) -> Unit) =
        krOn(KEYBOARD_HEIGHT_CHANGE) { handler(it as KeyboardParams) }

    companion object {
        const val TEXT_DID_CHANGE = "textDidChange"
        const val INPUT_RETURN = "inputReturn"
        const val KEYBOARD_HEIGHT_CHANGE = "keyboardHeightChange"
    }
}

open class InputView : DeclarativeBaseView<InputAttr, InputEvent>() {
    /** The field's current content. */
    var krValue: String = ""
        internal set
    var krFocused: Boolean = false
        private set

    override fun createAttr() = InputAttr()
    override fun createEvent() = InputEvent()

    val krPlaceholder: String get() = krAttr.krProps["placeholder"] as? String ?: ""

    /** Replaces the content; like a native field, a change fires textDidChange. */
    fun setText(text: String) {
        if (text == krValue) return
        krValue = text
        krEvent.krFire(InputEvent.TEXT_DID_CHANGE, InputParams(text))
    }

    fun focus() {
        krFocused = true
    }
}

/** A multi-line input; same attributes and events as [InputView]. */
class TextAreaView : InputView()

fun ViewContainer<*, *>.Input(init: InputView.() -> Unit) {
    krAddChild(InputView(), init)
}

fun ViewContainer<*, *>.TextArea(init: TextAreaView.() -> Unit) {
    krAddChild(TextAreaView(), init)
}

// ---- Image ----

class ImageAttr : Attr() {
    fun src(uri: ImageUri) = krSet("src", uri.url)

    fun src(src: String) = krSet("src", src)

    fun resizeCover() = krSet("resize", "cover")

    fun resizeContain() = krSet("resize", "contain")
}

class ImageEvent : Event()

class ImageView : DeclarativeBaseView<ImageAttr, ImageEvent>() {
    override fun createAttr() = ImageAttr()
    override fun createEvent() = ImageEvent()
}

fun ViewContainer<*, *>.Image(init: ImageView.() -> Unit) {
    krAddChild(ImageView(), init)
}

// ---- Scroller / List ----

enum class KRNestedScrollMode { SELF_FIRST }

open class ScrollerAttr : ContainerAttr() {
    fun showScrollerIndicator(show: Boolean) = krSet("showScrollerIndicator", show)

    fun nestedScroll(forward: KRNestedScrollMode, backward: KRNestedScrollMode) =
        krSet("nestedScroll", forward to backward)
}

class ScrollParams(
    val offsetY: Float,
    val contentHeight: Float,
    val viewHeight: Float,
    val isDragging: Boolean,
)

open class ScrollerEvent : Event() {
    fun scroll(handler: (ScrollParams) -> Unit) = krOn(SCROLL) { handler(it as ScrollParams) }

    fun contentSizeChanged(handler: (width: Float, height: Float) -> Unit) =
        krOn(CONTENT_SIZE_CHANGED) { val (w, h) = it as Pair<*, *>; handler(w as Float, h as Float) }

    companion object {
        const val SCROLL = "scroll"
        const val CONTENT_SIZE_CHANGED = "contentSizeChanged"
    }
}

/** The scrolled content of a scroller; its frame is the sum of the children's frames. */
class ScrollerContentView : DivView()

open class ScrollerView<A : ScrollerAttr, E : ScrollerEvent> : ViewContainer<A, E>() {
    var curOffsetX: Float = 0f
        private set
    var curOffsetY: Float = 0f
        private set
    private val content = ScrollerContentView()

    @Suppress("UNCHECKED_CAST")
    override fun createAttr(): A = ScrollerAttr() as A

    @Suppress("UNCHECKED_CAST")
    override fun createEvent(): E = ScrollerEvent() as E

    /** The content; its frame holds the summed sizes of the children (no layout engine). */
    val contentView: ScrollerContentView?
        get() {
            // Content size here is the plain sum of the children's frames along the main axis,
            // with the largest frame taken across it. Children of directive nodes are counted in
            // place of the directive nodes, and padding and margins are not applied. For example,
            // column children 40 and 60 high give content 100 high. Kuikly instead takes the
            // content size from its flex layout pass.
            val row = krAttr.krProps["flexDirection"] == FlexDirection.ROW
            var w = 0f
            var h = 0f
            for (c in krFlatChildren(this)) {
                if (row) { w += c.frame.width; h = maxOf(h, c.frame.height) }
                else { h += c.frame.height; w = maxOf(w, c.frame.width) }
            }
            content.frame.width = w
            content.frame.height = h
            return content
        }

    /** Moves the content to (offsetX, offsetY) and fires scroll. */
    fun setContentOffset(offsetX: Float, offsetY: Float, animated: Boolean = false) {
        // The animated argument is ignored here, so the offset always changes at once and scroll
        // fires with isDragging false. In Kuikly, animated set to true scrolls with an animation.
        krScrollTo(offsetX, offsetY, dragging = false)
    }

    /** Moves the content and fires scroll; [dragging] tells whether a user drag moved it. */
    fun krScrollTo(offsetX: Float, offsetY: Float, dragging: Boolean) {
        curOffsetX = offsetX
        curOffsetY = offsetY
        val c = contentView!!.frame
        krEvent.krFire(
            ScrollerEvent.SCROLL,
            ScrollParams(offsetY, c.height, frame.height, isDragging = dragging),
        )
    }

    private fun krFlatChildren(v: ViewContainer<*, *>): List<DeclarativeBaseView<*, *>> =
        v.krChildren.flatMap { c ->
            if (c is com.tencent.kuikly.core.directives.DirectiveView) krFlatChildren(c) else listOf(c)
        }
}

fun ViewContainer<*, *>.Scroller(init: ScrollerView<*, *>.() -> Unit) {
    krAddChild(ScrollerView<ScrollerAttr, ScrollerEvent>(), init)
}

class ListAttr : ScrollerAttr() {
    fun preloadViewDistance(distance: Float) = krSet("preloadViewDistance", distance)

    fun firstContentLoadMaxIndex(index: Int) = krSet("firstContentLoadMaxIndex", index)
}

class ListEvent : ScrollerEvent()

class ListView<A : ListAttr, E : ListEvent> : ScrollerView<A, E>() {
    @Suppress("UNCHECKED_CAST")
    override fun createAttr(): A = ListAttr() as A

    @Suppress("UNCHECKED_CAST")
    override fun createEvent(): E = ListEvent() as E
}

fun ViewContainer<*, *>.List(init: ListView<*, *>.() -> Unit) {
    krAddChild(ListView<ListAttr, ListEvent>(), init)
}
