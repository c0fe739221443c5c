/*
 * Provides a Kuikly change-password screen whose form values and feedback live in observable
 * properties, so the attr and vif blocks in body re-read them whenever they change. Submitting
 * validates locally with passwordRuleViolation and, if that passes, hands the change to
 * BrasaVex.changePassword. The page never waits on that call. Instead a coroutine started in
 * onCreatePager polls BrasaVex.changePwdState every 500 ms and copies it into changeSaving, notice
 * and noticeErr. pageWillDestroy ends that loop and clears the shared state. The strength bar is
 * derived from newPwd on each render.
 */
package com.brasavex.app.ui

import com.brasavex.app.BrasaVex
import com.brasavex.app.i18n.Tr
import com.brasavex.app.model.ThemeMode
import com.brasavex.app.net.GatewayAddress
import com.brasavex.app.platform.applySystemBars
import com.brasavex.app.platform.isSystemDark
import com.brasavex.app.session.passwordRuleViolation
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ComposeEvent
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.ViewContainer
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
import com.tencent.kuikly.core.views.Input
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

/**
 * Change-password page: current / new / confirm fields, a strength meter under the
 * new password, and a save button; a 44 back bar on top.
 */
class PasswordPage : Pager() {
    var dark by observable(isSystemDark())
    var oldPwd by observable("")
    var newPwd by observable("")
    var confirmPwd by observable("")
    var errText by observable("")
    var notice by observable("")        // success / failure feedback text
    var noticeErr by observable(false)  // style notice red when true
    var changeSaving by observable(false)
    /**
     * A plain var rather than observable, so flipping it causes no re-render; the poll loop only
     * sees the change at its next check, after the current delay ends.
     */
    private var pageAlive = true                // stop the poll after the user leaves

    /**
     * Resolved on every read from dark, so each attr block that uses th picks the palette matching
     * the current value of dark.
     */
    internal val th: SkTheme
        get() = Sk.of(dark)

    override fun pageWillDestroy() {
        pageAlive = false
        // The poll re-applies whatever Done or Failed state BrasaVex still holds, so clearing it
        // here keeps a later instance of this page from opening with this attempt's notice already
        // shown.
        BrasaVex.clearChangePwdState()
        super.pageWillDestroy()
    }

    override fun createEvent() = ComposeEvent()

    override fun onCreatePager(pagerId: String, pageData: JSONObject) {
        super.onCreatePager(pagerId, pageData)
        val mode = BrasaVex.settings.value.themeMode
        // The theme mode is read once at creation; System defers to the platform's dark setting at
        // that moment, and nothing shown here updates dark afterwards.
        dark = when (mode) {
            ThemeMode.Dark -> true; ThemeMode.Light -> false; ThemeMode.System -> isSystemDark()
        }
        applySystemBars(dark)
        // Poll the shared change-password state while the page is alive.
        lifecycleScope.launch {
            // The loop re-applies the same Done or Failed state every tick for as long as
            // BrasaVex holds it.
            while (pageAlive) {
                // Syncing before the delay lets the first state, such as a Loading left running,
                // show immediately rather than half a second later.
                syncChangePwdState()
                delay(500)
            }
        }
    }

    override fun body(): ViewBuilder {
        val ctx = this
        return {
            attr { backgroundColor(ctx.th.bgBase); flex(1f); flexDirection(FlexDirection.COLUMN) }

            // Back bar: 44x44 back button, centered title, 44-wide spacer.
            View {
                attr { height(52f); flexDirection(FlexDirection.ROW); alignItems(FlexAlign.CENTER); padding(left = 6f, right = 6f) }
                View {
                    attr { width(44f); height(44f); borderRadius(12f); justifyContent(FlexJustifyContent.CENTER); alignItems(FlexAlign.CENTER) }
                    event {
                        click {
                            getPager().acquireModule<RouterModule>(RouterModule.MODULE_NAME).closePage()
                        }
                    }
                    icon("arrow_back", ctx.th.labelPrimary, 20f)
                }
                Text { attr { flex(1f); text(Tr.t("settings.row.pwd")); fontSize(17f); fontWeightBold(); color(ctx.th.labelPrimary); textAlignCenter() } }
                // Matching the 44-wide back button keeps the flex(1f) title centred on the whole
                // bar instead of shifted right.
                View { attr { width(44f) } }
            }

            Scroller { attr { flex(1f) }
                View { attr { flexDirection(FlexDirection.COLUMN); padding(8f, 16f, 28f, 16f) }
                    // Form card: inputs packed in one inset card; 0.5 hairline separators.
                    View {
                        attr { flexDirection(FlexDirection.COLUMN); backgroundColor(ctx.th.bgLayer2); borderRadius(16f); hairline(ctx.th.borderL1); padding(4f, 4f, 4f, 4f) }
                        // pwdField returns a ViewBuilder, and the trailing () runs it inside this
                        // card so the field's views attach here in order.
                        ctx.pwdField(Tr.t("settings.pwd.current"), { ctx.oldPwd }, Tr.t("settings.pwd.currentHint")) { v -> ctx.oldPwd = v }()
                        // The "6" shown in the hint matches the minimum length used by canSubmit
                        // and by strength.
                        ctx.pwdField(Tr.t("settings.pwd.new"), { ctx.newPwd }, Tr.f("settings.pwd.newHint", "6")) { v -> ctx.newPwd = v }()
                        ctx.strengthMeter()()
                        ctx.pwdField(Tr.t("settings.pwd.confirm"), { ctx.confirmPwd }, Tr.t("settings.pwd.confirmHint")) { v -> ctx.confirmPwd = v }()
                    }

                    vif({ ctx.errText.isNotEmpty() }) {
                        Text { attr { text(ctx.errText); fontSize(Sk.FONT_SECONDARY); color(ctx.th.danger); margin(10f, 4f) } }
                    }
                    Text { attr { text(Tr.t("settings.pwd.warn")); fontSize(Sk.FONT_CAPTION); lineHeight(17f); color(ctx.th.labelTertiary); margin(12f, 4f) } }

                    // Save button; dimmed to 0.4 opacity while the form is incomplete or saving.
                    View { attr { height(46f); margin(18f); borderRadius(14f); backgroundColor(ctx.th.brand); justifyContent(FlexJustifyContent.CENTER); alignItems(FlexAlign.CENTER); opacity(if (ctx.canSubmit() && !ctx.changeSaving) 1f else 0.4f) }
                        // Only changeSaving gates the click, so an incomplete form still reaches
                        // submit, where passwordRuleViolation supplies the error text.
                        event { click { if (!ctx.changeSaving) ctx.submit() } }
                        Text { attr { text(if (ctx.changeSaving) Tr.t("settings.saving") else Tr.t("common.save")); fontSize(15f); fontWeightBold(); color(ctx.th.labelPrimaryFg) } }
                    }
                    // Submission feedback (red = failure / success description).
                    vif({ ctx.notice.isNotEmpty() }) {
                        Text {
                            attr { text(ctx.notice); fontSize(Sk.FONT_SECONDARY); lineHeight(20f); color(if (ctx.noticeErr) ctx.th.danger else ctx.th.labelSecondary); margin(14f) }
                        }
                    }

                    // Login account + gateway (read-only), centered caption.
                    Text {
                        attr {
                            text(Tr.f("settings.gatewayLine", GatewayAddress.display(BrasaVex.GATEWAY_BASE), BrasaVex.username.ifBlank { "—" })); fontSize(Sk.FONT_CAPTION); color(ctx.th.labelCaption); textAlignCenter(); margin(18f)
                        }
                    }
                }
            }
        }
    }

    /** 0 empty / 1 weak / 2 medium / 3 strong. */
    private fun strength(p: String): Int = when {
        p.isEmpty() -> 0
        // Any password under 6 characters counts as weak, whatever mix of characters it has.
        p.length < 6 -> 1
        else -> {
            // Worked values: "abc12" gives 1 (too short), "abcdef" gives 1 (one class), "abc123"
            // gives 2, "abcdefghijkl" gives 1 and "abcdef123456" gives 3 (length 12 and two
            // classes).
            var classes = 0
            if (p.any { it.isDigit() }) classes++
            if (p.any { it.isLetter() }) classes++
            if (p.any { !it.isLetterOrDigit() }) classes++
            if (p.length >= 12 && classes >= 2) 3 else if (classes >= 2) 2 else 1
        }
    }

    /** 3-segment strength bar under the new-password field. */
    private fun strengthMeter(): ViewBuilder {
        val ctx = this
        return {
            View {
                attr { flexDirection(FlexDirection.ROW); margin(6f, 12f, right = 12f) }
                for (i in 0 until 3) {
                    View {
                        attr {
                            flex(1f); height(3f); borderRadius(2f)
                            // Computing s inside attr makes each segment re-evaluate when newPwd
                            // changes.
                            val s = ctx.strength(ctx.newPwd)
                            backgroundColor(
                                when {
                                    // Segments with index at or above s stay neutral; for example
                                    // s = 2 colours segments 0 and 1 with warn and leaves segment
                                    // 2 grey, while s = 0 leaves all three grey.
                                    i >= s -> ctx.th.borderL2
                                    s == 1 -> ctx.th.danger
                                    s == 2 -> ctx.th.warn
                                    else   -> ctx.th.ok
                                }
                            )
                            // Only the first two segments get a right margin, giving two 4-point
                            // gaps between three bars.
                            if (i < 2) margin(right = 4f)
                        }
                    }
                }
            }
        }
    }

    /**
     * Used only for the save button's opacity; the click handler does not consult it.
     */
    private fun canSubmit(): Boolean =
        oldPwd.isNotEmpty() && newPwd.length >= 6 && newPwd == confirmPwd

    private fun submit() {
        // Clearing first ensures a message from an earlier attempt does not survive a submission
        // that passes validation.
        errText = ""
        // A non-null result is the error message, built in the current locale, and the early
        // return means changePassword is not called.
        passwordRuleViolation(oldPwd, newPwd, confirmPwd, Tr.locale())?.let {
            errText = it
            return
        }
        // BrasaVex performs the change; this page only observes the shared state.
        BrasaVex.changePassword(oldPwd, newPwd)
    }

    /**
     * Mirror BrasaVex's change-password state into the page's fields; polled from
     * onCreatePager.
     */
    private fun syncChangePwdState() {
        // Because this runs every tick, Done and Failed keep rewriting notice until BrasaVex's
        // state changes, and Idle and Loading touch only changeSaving, so an earlier notice stays
        // visible during a new attempt.
        when (val st = BrasaVex.changePwdState.value) {
            BrasaVex.ChangePwdUi.Idle -> changeSaving = false
            is BrasaVex.ChangePwdUi.Loading -> changeSaving = true
            is BrasaVex.ChangePwdUi.Done -> {
                changeSaving = false
                noticeErr = false
                notice = st.message
            }
            is BrasaVex.ChangePwdUi.Failed -> {
                changeSaving = false
                noticeErr = true
                notice = st.message
            }
        }
    }

    private fun pwdField(
        label: String,
        valueOf: () -> String,
        placeholder: String,
        onChange: (String) -> Unit,
    ): ViewBuilder {
        val ctx = this
        return {
            View {
                attr { flexDirection(FlexDirection.COLUMN); padding(10f, 12f, 10f, 12f) }
                Text { attr { text(label); fontSize(Sk.FONT_CAPTION); color(ctx.th.labelTertiary) } }
                Input {
                    attr {
                        flex(1f); height(34f); fontSize(15f); color(ctx.th.labelPrimary)
                        placeholder(placeholder); placeholderColor(ctx.th.labelCaption)
                        backgroundColor(Color(0)); keyboardTypePassword()
                        margin(2f)
                    }
                    event {
                        // Any edit in any of the three fields clears errText before the new text
                        // is stored, so a validation message disappears as soon as the user starts
                        // correcting input.
                        textDidChange { data -> ctx.errText = ""; onChange(data.text) }
                    }
                }
                // 0.5 separator under the input.
                View {
                    attr {
                        height(0.5f); backgroundColor(ctx.th.borderL1)
                    }
                }
            }
        }
    }
}
