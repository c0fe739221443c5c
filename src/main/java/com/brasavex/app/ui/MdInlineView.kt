/*
 * Returns a view builder for one inline markdown block, computing its spans and the styled check
 * once, before the builder runs. If any span is styled, it emits a RichText with one Span per run;
 * otherwise it emits a single Text of the block's plain text. Code and link spans use the page
 * theme's brand color.
 */
package com.brasavex.app.ui

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.views.RichText
import com.tencent.kuikly.core.views.Span
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.TextAttr

/**
 * Shared inline-text renderer: emits a RichText of styled spans when the block has
 * bold/italic/code/strike/link, else a plain Text.
 *
 * @param extra per-node attr customization (fontWeight, fixed text color, …) on both variants.
 */
internal fun MainPage.mdInlineView(
    inl: MdBlock.Inline,
    color: Color,
    size: Float,
    lineH: Float,
    extra: (TextAttr.() -> Unit)? = null
): ViewContainer<*, *>.() -> Unit {
    // Keeps the MainPage receiver, because inside the builders `this` refers to the view or attr,
    // and spans still need th and openLink.
    val ctx = this
    val spans = inl.spans
    // An empty span list gives false, so the plain Text is used.
    val styled = spans.any { it.styled }
    return {
        if (styled) {
            RichText {
                attr {
                    fontSize(size)
                    lineHeight(lineH)
                    color(color)
                    // Runs after the defaults so it can override size, line height or color.
                    extra?.invoke(this)
                }
                spans.forEach { sp ->
                    Span {
                        text(sp.text)
                        when (sp.kind) {
                            MdSpanKind.Bold -> fontWeightBold()
                            MdSpanKind.Italic -> fontStyleItalic()
                            MdSpanKind.Code -> {
                                fontFamily("monospace")
                                color(ctx.th.brand)
                            }
                            MdSpanKind.Strike -> textDecorationLineThrough()
                            // A link with a blank url renders as unstyled text with no click
                            // handler.
                            MdSpanKind.Link -> if (sp.url.isNotBlank()) {
                                color(ctx.th.brand)
                                textDecorationUnderLine()
                                click { ctx.openLink(sp.url) }
                            }
                            else -> {}
                        }
                    }
                }
            }
        } else {
            Text {
                attr {
                    text(inl.text)
                    fontSize(size)
                    lineHeight(lineH)
                    color(color)
                    extra?.invoke(this)
                }
            }
        }
    }
}
