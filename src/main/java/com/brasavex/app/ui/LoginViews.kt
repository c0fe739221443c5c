/*
 * Builds the MainPage login screen as Kuikly view builders. It has a hero block with a background
 * image, a brand overlay and a three-dot button that opens the Settings page. Below that sit a
 * card with the account and password inputs, a submit button and two links, and a footer with a
 * status dot and the version line. renderLogin derives a scale factor lk from the page width and
 * hands it down, so every size is a design pixel times lk, with fonts and control heights floored
 * at minimums. Typed text is cached into MainPage's account and password, and doLogin reads those
 * cached values. Shared MainPage state (passVisible, loginLoading, loginError, loginNotice,
 * keyboardHeight, phase) decides what each builder shows.
 */
package com.brasavex.app.ui

import com.brasavex.app.BrasaVex
import com.brasavex.app.platform.appVersionLine
import com.tencent.kuikly.core.base.Border
import com.tencent.kuikly.core.base.BorderStyle
import com.tencent.kuikly.core.base.BoxShadow
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.ViewRef
import com.tencent.kuikly.core.base.attr.ImageUri
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.directives.velse
import com.tencent.kuikly.core.layout.FlexAlign
import com.tencent.kuikly.core.layout.FlexDirection
import com.tencent.kuikly.core.layout.FlexJustifyContent
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.Input
import com.tencent.kuikly.core.views.InputView
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

/**
 * 登录页。
 * 设计基准 1600 宽，按页面宽度等比缩放（lk = min(页宽, 440) / 1600）。
 * 账号/密码由 textDidChange 缓存到状态；密码眼睛用 v-if(!passVisible)/velse 两个输入框切换；doLogin() 用缓存的 account/password。
 */

// 设计基准（/1600）
private const val LOGIN_DESIGN_W = 1600f
/**
 * Caps the width used for layout and scaling, so wide pages render the same as a 440-wide page.
 */
private const val LOGIN_MAX_W = 440f   // 整页内容最大宽

/**
 * Hero image height as a multiple of its width: at width 390 the image is 392.44 tall.
 */
private const val HERO_RATIO = 1.00625f
private const val HERO_TOP = 130f

// Hero 高度上限 = 页高 - PAGE_KEYBOARD_SPARE（不低于图高的 55%），再扣掉键盘高度。
private const val PAGE_KEYBOARD_SPARE = 400f
private val HERO_BG = Color(0xFFF5F9FB)

// ---- 固定色 ----
private val BRAND_INK = Color(0xFF0D2472)
private val DOTS_INK = Color(0xFF22242C)
private val CTA_TOP = Color(0xFF2F7CFF)
private val CTA_BOTTOM = Color(0xFF1A5FF0)
private val LINK_BLUE = Color(0xFF1E56C8)
private val LINK_BLUE_DARK = Color(0xFF5B9CFF)

// ---- 字号 / 控件高度下限 ----
private const val BRAND_FONT_MIN = 11f
private const val TITLE_FONT_MIN = 21f
private const val FIELD_FONT_MIN = 15f
private const val CTA_FONT_MIN = 16f
private const val LINK_FONT_MIN = 13f
private const val CTA_MIN_H = 48f
private const val FIELD_MIN_H = 46f

// 整页内容按页面宽等比缩放，页宽超过 LOGIN_MAX_W 时按 LOGIN_MAX_W 计。
private fun loginScale(pageW: Float): Float = LOGIN_MAX_W.let { if (pageW > it) it else pageW }.let { it / LOGIN_DESIGN_W }
/**
 * Width of the hero and image; it equals the page width up to LOGIN_MAX_W.
 */
private fun authWidth(pageW: Float): Float = if (pageW > LOGIN_MAX_W) LOGIN_MAX_W else pageW
/**
 * The floor is applied before Sk.scale, so with lk = 0.24375 a 41 design font gives 9.99, is
 * raised to 11, and then 11 is multiplied by Sk.scale.
 */
private fun lkFont(design: Float, lk: Float, min: Float): Float = (design * lk).coerceAtLeast(min) * Sk.scale

/**
 * The returned builder reads the page width and height when it runs, so lk follows the current
 * page size.
 */
fun MainPage.renderLogin(): ViewBuilder {
    val ctx = this
    return {
        val w = ctx.pagerData.pageViewWidth
        val h = ctx.pagerData.pageViewHeight
        val lk = loginScale(w)

        // 单栏纵向：hero 块 + 负 margin-top 与卡片重叠。
        View {
            attr {
                width(w)
                height(h)
                backgroundColor(ctx.th.paper)
                flexDirection(FlexDirection.COLUMN)
                alignItems(FlexAlign.CENTER)
            }
            // The hero must come before the card, because the card's negative top margin pulls it
            // up over the hero's bottom edge.
            ctx.loginHero(lk, h)(this)
            ctx.loginCard(lk)(this)
            // A flexible spacer takes the leftover height, so the footer always sits at the bottom
            // of the page.
            View { attr { flex(1f) } }   // 把 footer 顶到底部
            ctx.loginFooter()(this)
        }
    }
}

// ---- 顶部 hero：背景图 + logo/品牌叠加 + 点菜单 ----
private fun MainPage.loginHero(lk: Float, pageH: Float): ViewBuilder {
    val ctx = this
    return {
        val w = authWidth(ctx.pagerData.pageViewWidth)
        val imgH = w * HERO_RATIO
        val topGap = HERO_TOP * lk
        val designH = topGap + imgH
        // fitH：自然高，受页高限制；heroH：扣除键盘高度后的可用高，最低保留图高的 55%。
        val fitH = designH.coerceAtMost((pageH - PAGE_KEYBOARD_SPARE).coerceAtLeast(imgH * 0.55f))
        // Continuing the example with a 300 keyboard: 424.13 − 300 = 124.13, which is raised to
        // the 215.84 floor. Negative keyboard heights are treated as 0, so the hero never grows.
        val heroH = (fitH - ctx.keyboardHeight.coerceAtLeast(0f)).coerceAtLeast(imgH * 0.55f)
        View {
            attr {
                width(w)
                height(heroH)
                backgroundColor(HERO_BG)
            }
            // 背景图，顶部留 topGap
            Image {
                attr {
                    src(ImageUri.commonAssets("login-hero.jpg"))
                    width(w)
                    height(imgH)
                    margin(top = topGap)
                }
            }
            // 品牌叠加（绝对定位：mark 图 + 两行品牌文字）
            View {
                attr {
                    // Position is in design pixels times lk, so the overlay stays over the same
                    // spot of the scaled image.
                    absolutePosition(87f * lk, 130f * lk)
                    flexDirection(FlexDirection.ROW)
                    alignItems(FlexAlign.CENTER)
                }
                Image {
                    attr {
                        src(ImageUri.commonAssets("login-mark.png"))
                        width(131f * lk)
                        // The height is a fixed fraction of the width, so the mark keeps its
                        // proportions at any lk.
                        height(131f * lk * 0.9497717f)
                        resizeContain()
                    }
                }
                View {
                    attr {
                        flexDirection(FlexDirection.COLUMN)
                        margin(left = 16f * lk)
                    }
                    Text {
                        attr {
                            text("Brightmark")
                            fontSize(lkFont(41f, lk, BRAND_FONT_MIN))
                            fontWeight800()
                            color(BRAND_INK)
                        }
                    }
                    Text {
                        attr {
                            text("Agent")
                            fontSize(lkFont(41f, lk, BRAND_FONT_MIN))
                            fontWeight800()
                            color(BRAND_INK)
                        }
                    }
                }
            }
            // 点菜单：命中区 44×44，点击打开 Settings 页
            View {
                attr {
                    // The 44×44 box is not scaled. Its top and right come from the scaled design
                    // position minus fixed offsets, so the unscaled box lands around where the
                    // scaled dots belong.
                    absolutePosition(top = 155f * lk - 20f, right = 116f * lk - 14f)
                    width(44f)
                    height(44f)
                    flexDirection(FlexDirection.ROW)
                    alignItems(FlexAlign.CENTER)
                    justifyContent(FlexJustifyContent.CENTER)
                }
                event {
                    click {
                        println("[SK] login dots -> settings")
                        // Only navigation happens here; no login state is touched.
                        pager.acquireModule<RouterModule>(RouterModule.MODULE_NAME).openPage("Settings")
                    }
                }
                // Dot size and spacing have floors of 3 and 6. At lk 0.24375 both floors apply,
                // making the row 3×3 + 2×6 = 21 wide, centred in the 44 box.
                val dot = (9.5f * lk).coerceAtLeast(3f)
                val gap = (22f * lk).coerceAtLeast(6f)
                repeat(3) { index ->
                    View {
                        attr {
                            width(dot)
                            height(dot)
                            borderRadius(dot / 2f)
                            backgroundColor(DOTS_INK)
                            // The first dot gets no left margin, so gaps appear only between dots.
                            if (index > 0) { margin(left = gap) }
                        }
                    }
                }
            }
        }
    }
}

// ---- 登录卡片 ----
private fun MainPage.loginCard(lk: Float): ViewBuilder {
    val ctx = this
    return {
        View {
            attr {
                width(1238f * lk)
                // 负 margin-top：卡片上移与 hero 重叠
                margin(top = -281f * lk)
                backgroundColor(ctx.th.bgBase)
                borderRadius(55f * lk)
                padding(107f * lk, 107f * lk, 147f * lk, 107f * lk)
                flexDirection(FlexDirection.COLUMN)
                boxShadow(BoxShadow(0f, 22f * lk, 54f * lk, Color(0x1F10285A)))
            }
            // 卡片标题，排成一行
            View {
                attr {
                    flexDirection(FlexDirection.ROW)
                    alignItems(FlexAlign.CENTER)
                    margin(bottom = 101f * lk)
                }
                Text {
                    attr {
                        text("登录")
                        fontSize(lkFont(83f, lk, TITLE_FONT_MIN))
                        fontWeight800()
                        color(ctx.th.labelPrimary)
                    }
                }
                Text {
                    attr {
                        text(" / Login")
                        fontSize(lkFont(83f, lk, TITLE_FONT_MIN))
                        fontWeightMedium()
                        color(ctx.th.labelSecondary)
                    }
                }
            }
            // 账号输入
            ctx.loginInput(
                { ctx.account }, "账号 / Account", lk, false, false,
                { c -> ctx.inputRef = c }, { ctx.account = it }, {}
            )(this)
            // 密码输入：回车时账号密码都非空才登录
            ctx.loginInput(
                { ctx.password }, "密码 / Password", lk, true, true,
                { c -> ctx.passRef = c }, { ctx.password = it },
                {
                    // Unlike the button, pressing return with a blank field does nothing and sets
                    // no error, because doLogin is never reached.
                    if (ctx.account.isNotBlank() && ctx.password.isNotBlank()) ctx.doLogin()
                }
            )(this)
            // 失败提示，为空时不占位
            vif({ ctx.loginError.isNotEmpty() }) {
                // vif re-evaluates on loginError, so the text appears and disappears without
                // leaving empty space.
                Text {
                    attr {
                        text(ctx.loginError)
                        fontSize(Sk.scale * 13f)
                        color(ctx.th.danger)
                        margin(top = 60f * lk)
                    }
                }
            }
            // 登录按钮
            val ctaH = (131f * lk).coerceAtLeast(CTA_MIN_H)
            // At lk 0.24375, 131 × lk = 31.93, which is raised to 48. The corner radius below
            // scales with this final height.
            View {
                attr {
                    width(1024f * lk)
                    height(ctaH)
                    margin(top = 131f * lk)
                    borderRadius(0.34351146f * ctaH)
                    flexDirection(FlexDirection.ROW)
                    alignItems(FlexAlign.CENTER)
                    justifyContent(FlexJustifyContent.CENTER)
                    backgroundLinearGradient(
                        Direction.TO_BOTTOM,
                        ColorStop(CTA_TOP, 0f),
                        ColorStop(CTA_BOTTOM, 1f)
                    )
                    boxShadow(BoxShadow(0f, 10f * lk, 26f * lk, Color(0x57206EF6)))
                    // 登录中半透明
                    opacity(if (ctx.loginLoading) 0.45f else 1f)
                }
                event {
                    click {
                        println("[SK] login submit tap loading=${ctx.loginLoading}")
                        // While loginLoading is true, taps only log. Nothing in this view sets
                        // loginLoading; it is read from MainPage.
                        if (!ctx.loginLoading) { ctx.doLogin() }   // 登录中忽略重复点击
                    }
                }
                Text {
                    attr {
                        text(if (ctx.loginLoading) "登录中…" else "登录 / Sign In")
                        fontSize(lkFont(52f, lk, CTA_FONT_MIN))
                        fontWeightBold()
                        color(Color(0xFFFFFFFF))
                    }
                }
            }
            // forgot / contact 链接
            View {
                attr {
                    flexDirection(FlexDirection.ROW)
                    justifyContent(FlexJustifyContent.SPACE_BETWEEN)
                    alignItems(FlexAlign.CENTER)
                    margin(top = 62f * lk)
                }
                // Both links share the same handler, which writes the same notice whichever one is
                // tapped.
                ctx.loginLink("Forgot Password", lk)(this)
                ctx.loginLink("Contact Us", lk)(this)
            }
            // 链接点击后的提示
            vif({ ctx.loginNotice.isNotEmpty() }) {
                Text {
                    attr {
                        text(ctx.loginNotice)
                        fontSize(Sk.FONT_CAPTION)
                        color(ctx.th.labelTertiary)
                        margin(top = 10f)
                    }
                }
            }
        }
    }
}

/** 输入框；密码框按 passVisible 在掩码 / 明文两个输入框间切换，并带眼睛按钮。 */
private fun MainPage.loginInput(
    valueOf: () -> String, placeholder: String, lk: Float, isPassword: Boolean, withGap: Boolean,
    refSetter: (ViewRef<InputView>) -> Unit,
    onText: (String) -> Unit, onReturn: () -> Unit
): ViewBuilder {
    val ctx = this
    return {
        // Both fields use this height, so the eye button and the inputs match the container.
        val h = (138f * lk).coerceAtLeast(FIELD_MIN_H)
        // At lk 0.24375 the field height is 33.64, which is raised to 46. Container, inner row,
        // inputs and eye button all use this same h.
        View {
            attr {
                width(1024f * lk)
                height(h)
                flexDirection(FlexDirection.ROW)
                alignItems(FlexAlign.CENTER)
                borderRadius(0.14492753f * h)
                border(Border(1f, BorderStyle.SOLID, ctx.th.borderL2))
                backgroundColor(ctx.th.bgBase)
                // Only the password field passes withGap, which puts the vertical space between
                // the two fields.
                if (withGap) { margin(top = 93f * lk) }
            }
            View {
                attr {
                    flex(1f)
                    height(h)
                    flexDirection(FlexDirection.ROW)
                    alignItems(FlexAlign.CENTER)
                    // The password row keeps only 4 × lk of right padding, because the 44-wide eye
                    // button sits inside the same row.
                    padding(left = 56f * lk, right = (if (isPassword) 4f else 56f) * lk)   // 密码框右侧留给 eye
                }
                if (isPassword) {
                    // 密码框：不可见时掩码输入，可见时明文输入
                    vif({ !ctx.passVisible }) {
                        // Only one of the two Inputs exists at a time. Each toggle builds a fresh
                        // Input, whose ref callback refills it from the cached password and
                        // updates passRef through the shared refSetter.
                        ctx.loginTextInput(valueOf, placeholder, lk, h, true, refSetter, onText, onReturn)(this)
                    }
                    velse {
                        ctx.loginTextInput(valueOf, placeholder, lk, h, false, refSetter, onText, onReturn)(this)
                    }
                } else {
                    // 账号框：单个明文输入
                    ctx.loginTextInput(valueOf, placeholder, lk, h, false, refSetter, onText, onReturn)(this)
                }
                if (isPassword) {
                    View {
                        attr {
                            // 命中区 44 宽
                            width(44f)
                            height(h)
                            flexDirection(FlexDirection.ROW)
                            alignItems(FlexAlign.CENTER)
                            justifyContent(FlexJustifyContent.CENTER)
                        }
                        event {
                            click {
                                // Flipping passVisible switches the vif branch above and swaps the
                                // eye icon.
                                ctx.passVisible = !ctx.passVisible
                                println("[SK] login eye visible=${ctx.passVisible}")
                            }
                        }
                        // The icon is floored at 20 so it stays tappable at small lk.
                        icon(if (ctx.passVisible) "eye_off" else "eye", ctx.th.labelTertiary,
                            (42f * lk).coerceAtLeast(20f))
                    }
                }
            }
        }
    }
}

/** 登录输入框：ref 建立时回填缓存值，并在下一次 UI 投递时若值未变再回填一次。 */
private fun MainPage.loginTextInput(
    valueOf: () -> String, placeholder: String, lk: Float, height: Float,
    isPassword: Boolean,
    refSetter: (ViewRef<InputView>) -> Unit,
    onText: (String) -> Unit, onReturn: () -> Unit
): ViewBuilder {
    val ctx = this
    return {
        Input {
            // A new Input starts empty, so the ref callback sets the text from the cached value.
            // This is what keeps the password when the visibility toggle swaps the input.
            ref {
                refSetter(it)
                val restore = valueOf()
                if (restore.isNotEmpty()) {
                    it.view?.setText(restore)
                    // The second setText runs on a later UI post, and only if the cache still
                    // holds the same value, so it never overwrites text typed in between.
                    ctx.postToUi { if (valueOf() == restore) it.view?.setText(restore) }
                }
            }
            attr {
                flex(1f)
                height(height)
                fontSize(lkFont(45f, lk, FIELD_FONT_MIN))
                color(ctx.th.labelPrimary)
                placeholder(placeholder)
                placeholderColor(ctx.th.labelSecondary)
                // A transparent background lets the bordered container's bgBase show through.
                backgroundColor(Color(0))
                if (isPassword) { keyboardTypePassword() }
            }
            event {
                // This is the only path from the keyboard into account/password; doLogin never
                // reads the Input views.
                textDidChange { onText(it.text) }
                // Any focused input reports here, and loginHero subtracts this height from the
                // hero.
                keyboardHeightChange { ctx.keyboardHeight = it.height }
                inputReturn { onReturn() }
            }
        }
    }
}

// ---- 链接（Forgot / Contact）----
private fun MainPage.loginLink(text: String, lk: Float): ViewBuilder {
    val ctx = this
    return {
        View {
            attr {
                padding(8f, 2f, 8f, 2f)
                borderRadius(6f)
            }
            // The notice is only ever set, never cleared here, so once shown it stays until
            // something else resets loginNotice.
            event {
                click {
                    println("[SK] login link tapped: $text")
                    // 暂无对应接口，仅提示
                    ctx.loginNotice = "暂未接入：网关没有找回密码 / 联系客服的接口"
                }
            }
            Text {
                attr {
                    text(text)
                    fontSize(lkFont(36f, lk, LINK_FONT_MIN))
                    fontWeightBold()
                    // The link color follows the dark flag on each rebuild.
                    color(if (ctx.dark) LINK_BLUE_DARK else LINK_BLUE)
                }
            }
        }
    }
}

// ---- footer：状态点 + 版本 ----
private fun MainPage.loginFooter(): ViewBuilder {
    val ctx = this
    return {
        View {
            attr {
                width(ctx.pagerData.pageViewWidth)
                padding(top = 12f, bottom = 18f)
                flexDirection(FlexDirection.ROW)
                alignItems(FlexAlign.CENTER)
                justifyContent(FlexJustifyContent.CENTER)
            }
            // 状态点：phase == 2 时用 ok 色，否则灰
            View {
                attr {
                    width(6f)
                    height(6f)
                    borderRadius(3f)
                    // Only a phase of exactly 2 gives the ok color; every other value shows
                    // labelDimmed.
                    backgroundColor(if (ctx.phase == 2) ctx.th.ok else ctx.th.labelDimmed)
                    margin(right = 7f)
                }
            }
            Text {
                attr {
                    text(appVersionLine())
                    fontSize(Sk.FONT_CAPTION)
                    letterSpacing(0.5f)
                    color(ctx.th.labelTertiary)
                }
            }
        }
    }
}

// ---- 触发登录：账号或密码为空时只给出提示 ----
fun MainPage.doLogin() {
    // A blank check uses isBlank, so whitespace-only input counts as empty. A non-blank submit
    // does not clear an earlier loginError here.
    if (account.isBlank() || password.isBlank()) { loginError = "请输入账号和密码"; return }
    // The cached strings go to BrasaVex.login exactly as typed, with no trimming.
    BrasaVex.login(account, password)
}
