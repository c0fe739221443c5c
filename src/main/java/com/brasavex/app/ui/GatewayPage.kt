/*
 * Lets the user edit the gateway address, check it with GatewayAddress.normalize, probe it, and
 * then either switch at once or ask for a second tap. Observable fields drive the layout in body,
 * so every handler works by assigning them. The probed address waits in pendingBase until that
 * second tap, and busy blocks new taps while a probe runs. onCreatePager fills the input and
 * starts a 500 ms refresh loop that runs until pageWillDestroy clears pageAlive. Probe results
 * come back through pushUi, which is also gated on pageAlive.
 */
package com.brasavex.app.ui

import com.brasavex.app.BrasaVex
import com.brasavex.app.i18n.Tr
import com.brasavex.app.model.ConnStateUi
import com.brasavex.app.model.ThemeMode
import com.brasavex.app.net.GatewayAddress
import com.brasavex.app.net.ProbeResult
import com.brasavex.app.platform.applySystemBars
import com.brasavex.app.platform.isSystemDark
import com.tencent.kuikly.core.annotations.Page
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ComposeEvent
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.coroutines.delay
import com.tencent.kuikly.core.coroutines.launch
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.layout.FlexAlign
import com.tencent.kuikly.core.layout.FlexDirection
import com.tencent.kuikly.core.layout.FlexJustifyContent
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.pager.Pager
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.timer.setTimeout
import com.tencent.kuikly.core.views.Input
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

/**
 * 网关 / 服务器地址页:输入新地址,保存前先探测 [GatewayAddress.probe]。
 *  - 连得上且当前未登录:直接切换;
 *  - 连不上,或已登录(切换后会登出):先亮警告,再点一次主按钮才真正切换。
 */
@Page("GatewayPage")
internal class GatewayPage : Pager() {

    /**
     * Starts from the system setting, but onCreatePager overwrites it from the saved theme mode
     * before the page is built.
     */
    var dark by observable(isSystemDark())

    /** 输入框正文。 */
    var text by observable("")

    /** 输入框预填值:用户在页里打字不回写它。 */
    var preset by observable("")

    /** 页内状态行:当前生效地址。 */
    var currentLine by observable("")

    /** 保存前的格式校验提示(空 = 隐藏)。 */
    var errText by observable("")

    /** 结果提示或探测警告(空 = 隐藏)。 */
    var notice by observable("")

    /** notice 是提示还是警告。 */
    var noticeErr by observable(false)

    /**
     * True only while a probe runs. onPrimary ignores taps then, the primary button drops to 0.4
     * opacity, and its label switches to the probing text.
     */
    var busy by observable(false)

    /** 待确认保存的 base:探测有警告、等用户"仍然保存"。空 = 无待确认。 */
    var pendingBase by observable("")

    /**
     * Computed on every read instead of stored, so it always reflects the current value of dark.
     */
    internal val th: SkTheme get() = Sk.of(dark)

    override fun createEvent(): ComposeEvent = ComposeEvent()

    override fun onCreatePager(pagerId: String, pageData: JSONObject) {
        super.onCreatePager(pagerId, pageData)
        // System mode falls back to isSystemDark. Only Dark and Light override the system value.
        // The result also sets the system bars on the next line.
        dark = when (BrasaVex.settings.value.themeMode) {
            ThemeMode.Dark -> true
            ThemeMode.Light -> false
            ThemeMode.System -> isSystemDark()
        }
        applySystemBars(dark)
        // text and preset start equal. So when the Input first reports the preset, onTextChanged
        // returns early and nothing is cleared.
        text = GatewayAddress.current
        preset = text
        syncCurrentLine()
        // 定时刷新当前地址行,别处换了地址也能反映出来
        lifecycleScope.launch {
            // The loop stops at most one 500 ms delay after pageWillDestroy, because it only
            // checks pageAlive between sleeps.
            while (pageAlive) {
                syncCurrentLine()
                delay(500)
            }
        }
    }

    /**
     * Set once at construction and cleared only in pageWillDestroy. Both the refresh loop and
     * pushUi read it.
     */
    private var pageAlive = true

    override fun pageWillDestroy() {
        pageAlive = false
        super.pageWillDestroy()
    }

    /** 在下一个定时回调里更新 UI;页面已销毁则丢弃。 */
    private fun pushUi(block: () -> Unit) {
        if (!pageAlive) return
        // pageAlive is checked again inside the callback, because the page can be destroyed after
        // the timer is scheduled but before it fires.
        setTimeout(pagerId, 0) { if (pageAlive) block() }
    }

    private fun syncCurrentLine() {
        // Shows the display form of the active address plus a custom or default tag, both read
        // from GatewayAddress when this runs.
        currentLine = Tr.f(
            "gateway.current",
            GatewayAddress.display(GatewayAddress.current),
            Tr.t(if (GatewayAddress.customized) "gateway.tagCustom" else "gateway.tagDefault"),
        )
    }

    /**
     * The title row has a back button that closes the page through RouterModule. A scrolling
     * column below it holds the input card, the hint, the error, the two buttons, the notice and
     * the status line.
     */
    override fun body(): ViewBuilder = {
        attr {
            backgroundColor(th.bgBase)
            flex(1f)
            flexDirection(FlexDirection.COLUMN)
        }

        // ---------------- 标题行 ----------------
        View {
            attr {
                height(52f)
                flexDirection(FlexDirection.ROW)
                alignItems(FlexAlign.CENTER)
                padding(left = 6f, right = 6f)
            }
            View {
                attr {
                    width(44f)
                    height(44f)
                    borderRadius(12f)
                    justifyContent(FlexJustifyContent.CENTER)
                    alignItems(FlexAlign.CENTER)
                }
                event {
                    click { pager.acquireModule<RouterModule>(RouterModule.MODULE_NAME).closePage() }
                }
                icon("arrow_back", th.labelPrimary, 20f)
            }
            Text {
                attr {
                    flex(1f)
                    text(Tr.t("gateway.title"))
                    fontSize(17f)
                    fontWeightBold()
                    color(th.labelPrimary)
                    textAlignCenter()
                }
            }
            // An empty spacer with the back button's width, so the flex(1) title stays centred.
            View { attr { width(44f) } }
        }

        Scroller {
            attr { flex(1f) }

            View {
                attr {
                    flexDirection(FlexDirection.COLUMN)
                    padding(8f, 16f, 28f, 16f)
                }

                // ---------------- 地址输入(卡片里) ----------------
                View {
                    attr {
                        flexDirection(FlexDirection.COLUMN)
                        backgroundColor(th.bgLayer2)
                        borderRadius(16f)
                        hairline(th.borderL1)
                        padding(12f, 12f, 12f, 12f)
                    }
                    Text {
                        attr {
                            text(Tr.t("gateway.field"))
                            fontSize(Sk.FONT_CAPTION)
                            color(th.labelTertiary)
                        }
                    }
                    Input {
                        attr {
                            flex(1f)
                            height(38f)
                            fontSize(15f)
                            // Bound to preset, not text. Typing only updates text, so writing to
                            // text alone never changes what the field shows.
                            text(preset)
                            color(th.labelPrimary)
                            placeholder(Tr.t("gateway.placeholder"))
                            placeholderColor(th.labelCaption)
                            backgroundColor(Color(0x00000000))
                            margin(top = 2f)
                        }
                        event {
                            textDidChange { onTextChanged(it.text) }
                            // The return key goes through the same onPrimary as the button, so the
                            // busy guard and the confirmation flow apply to it too.
                            inputReturn { onPrimary() }
                        }
                    }
                }
                Text {
                    attr {
                        text(Tr.t("gateway.hint"))
                        fontSize(Sk.FONT_CAPTION)
                        lineHeight(17f)
                        color(th.labelTertiary)
                        margin(top = 10f, left = 4f)
                    }
                }

                // ---------------- 格式错误 ----------------
                vif({ errText.isNotEmpty() }) {
                    Text {
                        attr {
                            text(errText)
                            fontSize(Sk.FONT_SECONDARY)
                            lineHeight(20f)
                            color(th.danger)
                            margin(top = 10f, left = 4f)
                        }
                    }
                }

                // ---------------- 主按钮:保存 / 探测中 / 仍然保存 ----------------
                View {
                    attr {
                        height(46f)
                        margin(top = 18f)
                        borderRadius(14f)
                        backgroundColor(th.brand)
                        justifyContent(FlexJustifyContent.CENTER)
                        alignItems(FlexAlign.CENTER)
                        // This only dims the button. Clicks still reach onPrimary, which returns
                        // early while busy.
                        opacity(if (busy) 0.4f else 1f)
                    }
                    event { click { onPrimary() } }
                    Text {
                        attr {
                            text(primaryLabel())
                            fontSize(15f)
                            fontWeightBold()
                            color(th.labelPrimaryFg)
                        }
                    }
                }

                // ---------------- 恢复默认(次按钮)----------------
                View {
                    attr {
                        height(42f)
                        margin(top = 8f)
                        borderRadius(14f)
                        backgroundColor(th.bgBase)
                        hairline(th.borderL2)
                        justifyContent(FlexJustifyContent.CENTER)
                        alignItems(FlexAlign.CENTER)
                    }
                    event { click { restoreDefault() } }
                    Text {
                        attr {
                            text(Tr.t("gateway.restore"))
                            fontSize(14f)
                            color(th.labelPrimary)
                        }
                    }
                }

                // ---------------- 结果提示 / 警告 ----------------
                vif({ notice.isNotEmpty() }) {
                    Text {
                        attr {
                            text(notice)
                            fontSize(Sk.FONT_SECONDARY)
                            lineHeight(20f)
                            color(if (noticeErr) th.danger else th.labelSecondary)
                            margin(top = 14f)
                        }
                    }
                }

                Text {
                    attr {
                        text(currentLine)
                        fontSize(Sk.FONT_CAPTION)
                        color(th.labelCaption)
                        textAlignCenter()
                        margin(top = 18f)
                    }
                }
            }
        }
    }

    /**
     * busy wins first, then a pending confirmation, then plain save. The logged-in check runs at
     * render time, so the pending label can differ from the login state captured when the probe
     * started.
     */
    private fun primaryLabel(): String = when {
        busy -> Tr.t("gateway.probing")
        pendingBase.isNotEmpty() -> Tr.t(if (isLoggedIn()) "gateway.confirmSwitch" else "gateway.saveAnyway")
        else -> Tr.t("common.save")
    }

    /** 输入变化:与预填值不同、或有待确认时作废待确认和提示(地址变了,旧探测结果不再适用)。 */
    private fun onTextChanged(value: String) {
        text = value
        // The Input echoing back the preset (e.g. after restoreDefault) must not wipe the "is
        // default" notice. Only real edits invalidate the earlier probe, including one back to the
        // preset while a probed address waits for confirmation.
        if (value == preset && pendingBase.isEmpty()) return // 程序回灌自己的预填:不作废
        // Any real edit drops the pending address and both messages, so a later tap must validate
        // and probe again.
        pendingBase = ""
        errText = ""
        notice = ""
    }

    /** 当前是否已登录。NeedLogin 之外的连接态一律按已登录算。 */
    private fun isLoggedIn(): Boolean = BrasaVex.connState.value !is ConnStateUi.NeedLogin

    /**
     * Only fills in the default address. It does not probe or switch; the user still has to press
     * the primary button.
     */
    private fun restoreDefault() {
        pendingBase = ""
        errText = ""
        noticeErr = false
        // preset 先置空再回填,即使它已等于默认值,Input 也会收到新值
        text = GatewayAddress.default
        preset = ""
        preset = GatewayAddress.default
        // The Input later echoes the default back. Since that equals preset and pendingBase is
        // empty, onTextChanged returns early and this notice stays visible.
        notice = Tr.t("gateway.isDefault")
    }

    /** 主按钮:有待确认 → 照此保存切换;否则校验 → 探测 → 决定直存或亮警告。 */
    private fun onPrimary() {
        if (busy) return
        val pending = pendingBase
        // A pending base is saved without probing again. This is only safe because onTextChanged
        // clears pendingBase as soon as the text is edited.
        if (pending.isNotEmpty()) { apply(pending); return }
        // normalize returns null for input it rejects. That shows the format error and hides any
        // old notice.
        val base = GatewayAddress.normalize(text)
        if (base == null) {
            errText = Tr.t("gateway.bad")
            notice = ""
            return
        }
        // Comparing the normalized form means a differently written copy of the active address
        // counts as the same, so no probe is started.
        if (base == GatewayAddress.current) {
            errText = ""
            noticeErr = false
            notice = Tr.t("gateway.same")
            return
        }
        errText = ""
        notice = ""
        busy = true
        // Captured before the probe starts, so the outcome below depends on the login state at the
        // moment of the tap.
        val willLogout = isLoggedIn()
        lifecycleScope.launch {
            // Any exception becomes a failed result with reason "other". That way pushUi still
            // runs, resets busy, and shows the warning path.
            val r = try { GatewayAddress.probe(base) }
                    catch (e: Throwable) { ProbeResult(false, "other", detail = e.toString()) }
            pushUi {
                busy = false
                // 探测期间改了输入或点了恢复默认:这次结果不再对应框里的地址,作废
                if (GatewayAddress.normalize(text) != base) return@pushUi
                // ok and logged out switches at once. ok and logged in waits with a neutral
                // notice. A failed probe waits with noticeErr set and the unreachable text.
                if (r.ok && !willLogout) {
                    apply(base) // 探测通过且当前未登录:直接切换
                    return@pushUi
                }
                pendingBase = base
                noticeErr = !r.ok
                notice = confirmText(r, willLogout)
            }
        }
    }

    /** 警告文案:连不上 + 退登后果的组合。 */
    private fun confirmText(r: ProbeResult, willLogout: Boolean): String {
        val parts = ArrayList<String>()
        // The reason key is built from r.reason. For example, "other" looks up
        // "gateway.reason.other".
        if (!r.ok) parts.add(Tr.f("gateway.unreachable", Tr.t("gateway.reason.${r.reason}")))
        if (willLogout) parts.add(Tr.t("gateway.willLogout"))
        // The tap-again line is added only when there is at least one warning. An empty list joins
        // to "", which hides the notice.
        if (parts.isNotEmpty()) parts.add(Tr.t("gateway.tapAgain"))
        return parts.joinToString("\n")
    }

    /** 真正写入切换。 */
    private fun apply(base: String) {
        // Read before switchTo, so the message reflects whether the user was logged in before the
        // switch.
        val wasLoggedIn = isLoggedIn()
        pendingBase = ""
        errText = ""
        noticeErr = false
        GatewayAddress.switchTo(base)
        // text now matches the saved normalized address. preset is not touched, so the Input's
        // displayed text does not change here.
        text = base
        notice = Tr.f(if (wasLoggedIn) "gateway.switchedLogout" else "gateway.switched",
            GatewayAddress.display(base))
        // Updates the status line at once instead of waiting for the next 500 ms tick.
        syncCurrentLine()
    }
}
