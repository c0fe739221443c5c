/*
 * Builds MainPage's full-screen voice-input overlay and the pure animation math behind it.
 * renderVoiceOverlay returns a builder lambda that lays out a status HUD, a center cluster
 * (glowing orb, 18 level bars, live caption with a blinking caret) and a bottom button row. Every
 * moving value is computed from voiceAnimMs alongside voiceLevel, voiceText, voiceError,
 * voiceFinishing and voiceUploading. scheduleVoiceAnim rewrites voiceAnimMs on a self-renewing
 * timer chain tied to a session stamp. In the error state the discard and finish buttons are
 * hidden by opacity and a centered exit button shows, so click handlers recheck voiceError.
 */
package com.brasavex.app.ui

import com.brasavex.app.BrasaVex
import com.brasavex.app.voice.RecordingSession
import com.tencent.kuikly.core.base.Border
import com.tencent.kuikly.core.base.BorderStyle
import com.tencent.kuikly.core.base.BoxShadow
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.layout.FlexAlign
import com.tencent.kuikly.core.layout.FlexDirection
import com.tencent.kuikly.core.layout.FlexJustifyContent
import com.tencent.kuikly.core.timer.setTimeout
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import kotlin.math.sin

/**
 * Clamp bounds for the caption tail budget in captionTailBudget: narrow pages still show 24
 * characters, wide ones at most 60.
 */
const val CAPTION_TAIL_MIN = 24
const val CAPTION_TAIL_MAX = 60

/**
 * Page width and height are read once when the builder is created, not on each render; ctx keeps
 * the MainPage reachable because inside the view DSL blocks the receiver is the view.
 */
fun MainPage.renderVoiceOverlay(): ViewContainer<*, *>.() -> Unit {
    val ctx = this
    val W = pagerData.pageViewWidth
    val H = pagerData.pageViewHeight
    return {
        View {
            attr {
                absolutePosition(0f, 0f)
                width(W)
                height(H)
                flexDirection(FlexDirection.COLUMN)
                // 背景：深色半透明渐变
                backgroundLinearGradient(
                    Direction.TO_BOTTOM,
                    ColorStop(Color(0xF20A0A0E), 0f),
                    ColorStop(Color(0xE60C0C14), 0.55f),
                    ColorStop(Color(0xD92A2E6E), 1f)
                )
                // The whole overlay fades in over 250 ms; at 125 ms voiceInEase gives 1 - 0.5 *
                // 0.5 = 0.75.
                opacity(voiceInEase(ctx.voiceAnimMs, 250))
            }
            // 顶部条：状态与计时
            View {
                attr {
                    width(W)
                    height(48f)
                    justifyContent(FlexJustifyContent.CENTER)
                    alignItems(FlexAlign.CENTER)
                }
                Text {
                    attr {
                        text(ctx.voiceHudText())
                        fontSize(Sk.scale * 13f)
                        color(Color(0x99FFFFFF))
                        textAlignCenter()
                    }
                }
            }
            // 中部：光环聚焦 + 转写 + 电平条
            View {
                attr {
                    flex(1f)
                    width(W)
                    flexDirection(FlexDirection.COLUMN)
                    justifyContent(FlexJustifyContent.CENTER)
                    alignItems(FlexAlign.CENTER)
                }
                // voiceOrbCluster returns a builder, which is applied here to this column so the
                // orb sits above the level bars.
                ctx.voiceOrbCluster()(this)
                // 电平条
                View {
                    attr {
                        width(222f)
                        height(44f)
                        flexDirection(FlexDirection.ROW)
                        justifyContent(FlexJustifyContent.CENTER)
                        alignItems(FlexAlign.CENTER)
                    }
                    // 18 bars of 3 wide with 17 gaps of 4 take 122 of the row's 222 width,
                    // centered by justifyContent.
                    for (i in 0 until 18) {
                        View {
                            attr {
                                width(3f)
                                height(voiceBarHeight(i, ctx.voiceAnimMs, ctx.voiceLevel))
                                borderRadius(1.5f)
                                backgroundColor(Color(0xFFC7CCFF))
                                margin(left = if (i == 0) 0f else 4f)
                                // Bars stay animated but dim once recording has ended and
                                // recognition or final checking is running.
                                opacity(if (ctx.voiceFinishing || ctx.voiceUploading) 0.35f else 0.9f)
                            }
                        }
                    }
                }
                // 实时转写 + 打字光标
                View {
                    attr {
                        width(W - 48f)
                        flexDirection(FlexDirection.ROW)
                        justifyContent(FlexJustifyContent.CENTER)
                        alignItems(FlexAlign.FLEX_START)
                        margin(18f)
                    }
                    Text {
                        attr {
                            text(ctx.voiceCaptionText())
                            fontSize(Sk.scale * 19f)
                            color(ctx.voiceCaptionColor())
                            textAlignCenter()
                            lines(4)
                            // The 88 subtracted here matches the text width that captionTailBudget
                            // assumes, so the tail window fits about three of the four allowed
                            // lines.
                            maxWidth(W - 88f)
                        }
                    }
                    View {
                        attr {
                            width(2f)
                            height(Sk.scale * 22f)
                            backgroundColor(Color.WHITE)
                            margin(4f, 2f)
                            opacity(ctx.voiceCaretOpacity())
                        }
                    }
                }
            }

            // 底部控件：正常时左侧丢弃、右侧完成；识别失败时只显示中间的退出按钮。
            View {
                attr {
                    width(W)
                    flexDirection(FlexDirection.COLUMN)
                    alignItems(FlexAlign.CENTER)
                    padding(bottom = 28f)
                }
                // The three buttons are positioned absolutely inside this 260 by 64 box, with
                // absolutePosition taking top then left: discard at left 24, finish at left 176,
                // and exit at left 98, which is (260 - 64) / 2, i.e. centered.
                View {
                    attr {
                        width(260f)
                        height(64f)
                    }
                    View {
                        attr {
                            absolutePosition(2f, 24f)
                            width(56f)
                            height(56f)
                            borderRadius(28f)
                            backgroundColor(Color(0x24FFFFFF))
                            justifyContent(FlexJustifyContent.CENTER)
                            alignItems(FlexAlign.CENTER)
                            // Hiding uses opacity only, so the button still occupies its place and
                            // receives taps; the click handler below repeats the voiceError check
                            // to ignore them.
                            opacity(if (ctx.voiceError.isEmpty()) 1f else 0f)
                        }
                        event {
                            click {
                                if (ctx.voiceError.isEmpty()) ctx.discardVoiceInput()
                            }
                        }
                        icon("close", Color.WHITE, 24f)
                    }
                    // 确认完成（偏右）：核对重发中变为关闭，点它隐藏语音页。
                    View {
                        attr {
                            absolutePosition(0f, 176f)
                            width(64f)
                            height(64f)
                            borderRadius(32f)
                            backgroundColor(if (ctx.voiceFinishing) Color(0x38FFFFFF) else ctx.th.brand)
                            boxShadow(BoxShadow(0f, 6f, 24f, Color(0x575A66F1)))
                            justifyContent(FlexJustifyContent.CENTER)
                            alignItems(FlexAlign.CENTER)
                            opacity(if (ctx.voiceError.isEmpty()) 1f else 0f)
                        }
                        event {
                            click {
                                // Taps on the invisible finish button during an error are dropped
                                // here.
                                if (ctx.voiceError.isNotEmpty()) return@click
                                // While finishing, the same button becomes a close action that
                                // only hides the overlay, so a second tap cannot start
                                // finishVoiceInput again.
                                if (ctx.voiceFinishing) ctx.hideVoiceOverlayWhileFinishing()
                                else ctx.finishVoiceInput()
                            }
                        }
                        icon(if (ctx.voiceFinishing) "close" else "check", Color.WHITE, 26f)
                    }
                    // 识别失败时：退出语音页。
                    View {
                        attr {
                            absolutePosition(0f, 98f)
                            width(64f)
                            height(64f)
                            borderRadius(32f)
                            backgroundColor(ctx.th.brand)
                            boxShadow(BoxShadow(0f, 6f, 24f, Color(0x575A66F1)))
                            justifyContent(FlexJustifyContent.CENTER)
                            alignItems(FlexAlign.CENTER)
                            opacity(if (ctx.voiceError.isNotEmpty()) 1f else 0f)
                        }
                        // The exit button is invisible and inert unless voiceError is set.
                        event { click { if (ctx.voiceError.isNotEmpty()) ctx.exitVoiceOverlay() } }
                        icon("check", Color.WHITE, 26f)
                    }
                }
                Text {
                    attr {
                        text(ctx.voiceHintText())
                        fontSize(Sk.scale * 12f)
                        color(Color(0x73FFFFFF))
                        textAlignCenter()
                        margin(12f)
                    }
                }
            }
        }
    }
}

/** 光环三层 + 中心发光球 + 高光点 */
fun MainPage.voiceOrbCluster(): ViewContainer<*, *>.() -> Unit {
    val ctx = this
    // CX is the center of the 240 by 240 box; each layer is placed at CX minus half its size so
    // all share one center.
    val CX = 120f
    return {
        View {
            attr {
                width(240f)
                height(240f)
                justifyContent(FlexJustifyContent.CENTER)
                alignItems(FlexAlign.CENTER)
            }
            // 三层扩散光环
            for (i in 0 until 3) {
                // Ring diameters are 150, 176 and 202.
                val sz = 150f + i * 26f
                View {
                    attr {
                        absolutePosition(CX - sz / 2f, CX - sz / 2f)
                        width(sz)
                        height(sz)
                        borderRadius(sz / 2f)
                        border(Border(1.5f, BorderStyle.SOLID, ctx.th.brand))
                        // Each ring's cycling opacity is also multiplied by a 400 ms fade-in, so
                        // nothing pops in at full strength.
                        opacity(voiceHaloOpacity(i, ctx.voiceAnimMs) * voiceInEase(ctx.voiceAnimMs, 400))
                    }
                }
            }
            // 中心发光球
            View {
                attr {
                    // At 128 times the entry scale the orb grows from about 45 to 128 across the
                    // first 400 ms.
                    val s = 128f * voiceOrbScale(ctx.voiceAnimMs)
                    absolutePosition(CX - s / 2f, CX - s / 2f)
                    width(s)
                    height(s)
                    borderRadius(s / 2f)
                    backgroundColor(ctx.th.brand)
                    boxShadow(BoxShadow(0f, 0f, 34f, ctx.voiceGlowColor(ctx.voiceAnimMs)))
                    opacity(0.95f * voiceInEase(ctx.voiceAnimMs, 400))
                }
            }
            // 高光点
            View {
                attr {
                    val s = 128f * voiceOrbScale(ctx.voiceAnimMs)
                    // The highlight is offset 18% of the orb size from the orb's top-left and is
                    // 34% of it; at full size that is about 79 from the box corner and about 43.5
                    // across.
                    absolutePosition(CX - s / 2f + s * 0.18f, CX - s / 2f + s * 0.18f)
                    width(s * 0.34f)
                    height(s * 0.34f)
                    borderRadius(s * 0.17f)
                    backgroundColor(Color(0x59FFFFFF))
                    opacity(voiceInEase(ctx.voiceAnimMs, 400))
                }
            }
        }
    }
}

/* ---------------- 动效数学（毫秒→不透明度/缩放/高度）---------------- */

fun voiceInEase(animMs: Long, dur: Long): Float {
    // Time is clamped to dur, so the quadratic ease-out runs from 0 at time 0 to exactly 1 at dur
    // and stays there.
    val t = (animMs.coerceAtMost(dur).toFloat() / dur)
    return 1f - (1f - t) * (1f - t)
}

/** 中心球入场：起 0.35 缩放，ease-out，400ms 到位 */
fun voiceOrbScale(animMs: Long): Float {
    // Same quadratic ease-out as voiceInEase, mapped onto 0.35 to 1; at 200 ms t is 0.5, e is 0.75
    // and the scale is 0.8375.
    if (animMs >= 400) return 1f
    val t = animMs / 400f
    val e = 1f - (1f - t) * (1f - t)
    return 0.35f + 0.65f * e
}

/** 光环扩散：周期 2400ms，错相 800ms，淡→0 扩散 */
fun voiceHaloOpacity(i: Int, animMs: Long): Float {
    val period = 2400L
    // phase is in [0, 1), so opacity falls from 0.5 toward 0 and jumps back each 2400 ms; at time
    // 0 rings 0, 1 and 2 sit at phases 0, 1/3 and 2/3, giving 0.5, about 0.33 and about 0.17.
    val phase = ((i * 800L + animMs) % period).toFloat() / period
    return 0.5f * (1f - phase)
}

/** 中心球发光：呼吸，识别/核对时放慢 */
fun MainPage.voiceGlowColor(animMs: Long): Color {
    // Multiplying the sine argument by 0.55 slows the breathing while recognition or checking
    // runs.
    val speedMul = if (voiceFinishing || voiceUploading) 0.55f else 1f
    val s = 0.5 + 0.5 * sin(animMs / 240.0 * speedMul)
    // s is in [0, 1], so alpha swings between 0.28 and 0.42, which becomes an alpha byte between
    // 71 and 107.
    val a = 0.28f + 0.14f * s
    // Only the brand color's low 24 RGB bits are kept, and the computed alpha is placed in the top
    // byte.
    val RGB = (th.brand.hexColor and 0xFFFFFFL).toInt()
    val ARGB = (((255 * a).toInt().coerceIn(0, 255)) shl 24) or RGB
    return Color(ARGB.toLong())
}

/** 电平条高度：基于输入电平 + 时间扰动。0 电平时保底可见 */
fun voiceBarHeight(i: Int, animMs: Long, level: Float): Float {
    // Each bar is phase-shifted by 1.7 radians per index, so neighbors differ; wobble maps the
    // sine into [0, 1] and base into 6 to 24.
    val wobble = (sin(animMs / 110.0 + i * 1.7).toFloat() * 0.5f + 0.5f)
    val base = 6f + 18f * wobble
    // A positive level maps 0 to 1 onto a 0.45 to 1 factor, e.g. level 0.5 gives 0.725, so a base
    // of 24 becomes 17.4; a level of zero or below keeps the full wobble height.
    val scale = if (level > 0f) (0.45f + 0.55f * level) else 1f
    return base * scale
}

/** 计时 HUD 文案：录音计时为主 */
fun MainPage.voiceHudText(): String {
    val clock = RecordingSession.clock(voiceAnimMs)
    // The error branch comes first so it wins over finishing or uploading flags still set.
    return when {
        voiceError.isNotEmpty() -> "没成功"
        voiceFinishing -> "核对终稿 · $clock"
        voiceUploading -> "识别中 · $clock"
        else -> "正在聆听 · $clock"
    }
}

/** 按页宽粗估转写区约 3 行能容纳的字数，用作尾部窗口长度。 */
fun captionTailBudget(pageWidth: Float, scale: Float): Int {
    // Example: width 375 and scale 1 give a text width of 287 and a font size of 19, about 15.1
    // characters per line, 45.3 for three lines, so a budget of 45.
    if (pageWidth <= 0f) return CAPTION_TAIL_MIN

    val textWidth = pageWidth - 88f
    val fontPx = 19f * scale
    if (textWidth <= 0f || fontPx <= 0f) return CAPTION_TAIL_MIN

    val lines = 3f
    val charsPerLine = textWidth / fontPx
    val estimated = lines * charsPerLine
    return estimated.toInt().coerceIn(CAPTION_TAIL_MIN, CAPTION_TAIL_MAX)
}

/**
 * 只显示末尾的一段文字，超出预算时前面加省略号。
 */
fun captionTailWindow(text: String, budget: Int): String {
    // The result is exactly budget characters long: an ellipsis plus the last budget minus 1
    // characters; a budget of 1 or less returns the text unchanged.
    if (budget <= 1 || text.length <= budget) return text
    val tail = text.substring(text.length - (budget - 1))
    return "…$tail"
}

/** 实时转写文案：错误优先，其次转写尾部，否则显示占位提示。 */
fun MainPage.voiceCaptionText(): String = when {
    voiceError.isNotEmpty() -> voiceError
    // The budget is recomputed on every call from the current page width, so the tail tracks width
    // changes.
    voiceText.isNotEmpty() -> captionTailWindow(voiceText, captionTailBudget(pagerData.pageViewWidth, Sk.scale))
    voiceFinishing || voiceUploading -> "正在识别…"
    else -> "说点什么…"
}

/**
 * Error text uses a pinkish tone, real transcript full white, and placeholders a translucent
 * white.
 */
fun MainPage.voiceCaptionColor(): Color = when {
    voiceError.isNotEmpty() -> Color(0xFFFFB4B4)
    voiceText.isNotEmpty() -> Color.WHITE
    else -> Color(0x8CFFFFFF)
}

/** 底部提示文案 */
fun MainPage.voiceHintText(): String = when {
    voiceError.isNotEmpty() -> "退出到输入卡"
    voiceFinishing -> "整段重发核对中，稍候自动进输入框 · 可退出此页"
    voiceUploading -> "识别中稍候自动进输入框 · 可丢弃"
    else -> "息屏或切到别的 App 也会继续录 · 结束后文字进输入框，不会自动发送"
}

/** 实时转写末尾的光标：0.5 秒一闪；无文字、识别/核对中或出错时隐藏 */
fun MainPage.voiceCaretOpacity(): Float {
    // The caret is shown only while live transcript is arriving with no error and no
    // post-recording phase.
    if (voiceText.isEmpty() || voiceFinishing || voiceUploading || voiceError.isNotEmpty()) return 0f
    // Integer division gives 500 ms slots: 0 to 499 on, 500 to 999 off, and so on.
    val blink = (voiceAnimMs / 500) % 2 == 0L
    return if (blink) 1f else 0f
}

/* ---------------- 动画定时器 ---------------- */

fun MainPage.scheduleVoiceAnim(stamp: Int) {
    if (!pageAlive) return
    // Lite motion ticks every 50 ms (about 20 per second) instead of 33 ms (about 30 per second).
    val step = if (liteMotion) 50 else 33
    setTimeout(pagerId, step) {
        // Each tick re-arms the next one. The page and stamp checks end the chain after the page
        // closes or a newer session starts, so old chains do not write the time.
        if (!pageAlive) return@setTimeout
        // 跳过：会话已结束 / 已被打断（语音）
        if (voiceSession != stamp || !voiceActive) return@setTimeout
        // Time is read from the clock since the start, so late or suspended timers do not slow the
        // HUD clock.
        voiceAnimMs = BrasaVex.nowMs() - voiceStartedAt
        // Each callback schedules a fresh timeout rather than recursing directly, so the chain
        // does not grow the stack.
        scheduleVoiceAnim(stamp)
    }
}
