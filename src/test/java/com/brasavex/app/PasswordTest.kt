/*
 * Drives the Change password page under Robolectric and checks that client rules stop a save
 * before any request goes out, that server refusals show as messages, and that a saved password
 * signs the user out and only the new one signs in again. The second test calls the rule and
 * message functions directly, with no screen. `fill` enters all three fields and taps Save.
 * `posts` counts the password POSTs in the gateway's received log, so each check compares against
 * a running total.
 */
package com.brasavex.app

import com.brasavex.app.i18n.AppLang
import com.brasavex.app.net.ChangePasswordResult
import com.brasavex.app.session.changePasswordMessage
import com.brasavex.app.session.passwordRuleViolation
import com.brasavex.example.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 5: change the password (Settings → Change password), its rules and the server's errors. */
@RunWith(RobolectricTestRunner::class)
class PasswordTest {
    /**
     * Fields are found by their hint text and filled in the order current, new, confirm, then Save
     * is tapped.
     */
    private fun Screen.fill(old: String, new: String, confirm: String) {
        type("Enter your current password", old)
        type("At least 6 chars", new)
        type("Type it again", confirm)
        tap("Save")
    }

    /**
     * The count covers everything the gateway has received so far. The checks below expect 0 after
     * the two rule failures, then 2 after the wrong-password attempt and the good one.
     */
    private fun posts() = TestGateway.gw.received().count { it.name == "POST /api/account/password" }

    @Test
    fun rulesAndServerErrorsShowThenASavedPasswordSignsEveryoneOut() {
        val s = TestGateway.launchLoggedIn()
        val p = s.openPasswordPage()
        // "abc" has 3 chars, under the 6-char minimum, so the client stops it.
        p.fill("demo123", "abc", "abc")
        p.waitText("New password must be at least 6 chars")
        p.fill("demo123", "demo456", "demo457")
        p.waitText("The two new-password entries don't match")
        assertEquals(0, posts())

        // A wrong current password passes every client rule, so this attempt is the first POST and
        // the gateway refuses it.
        p.fill("wrong1", "demo456", "demo456")
        p.waitText("当前口令不正确")
        p.fill("demo123", "demo456", "demo456")
        p.waitText("口令已修改：所有设备（含本机）都需要用新口令重新登录")
        assertEquals(2, posts())

        // The main screen falls back to the sign-in form: the old password now fails and the new
        // one works.
        s.waitText("口令已修改，请用新口令重新登录")
        s.type("密码 / Password", "demo123"); s.tap("登录 / Sign In")
        s.waitText("登录失败，请检查账号密码")
        s.logIn(password = "demo456")
    }

    @Test
    fun passwordRulesAndServerAnswersMapToTheirMessages() {
        val zh = AppLang.Chinese
        // Rules are checked in a fixed order. An empty current password is reported even when the
        // other fields are empty too. An empty new password is reported before a mismatch. A new
        // password equal to the current one is reported before a mismatch with the confirmation.
        assertEquals("请输入当前口令", passwordRuleViolation("", "", "", zh))
        assertEquals("请输入新口令", passwordRuleViolation("old", "", "x", zh))
        assertEquals("新口令至少 6 位", passwordRuleViolation("old", "12345", "12345", zh))
        assertEquals("新口令不能和当前口令相同", passwordRuleViolation("abcdef", "abcdef", "other1", zh))
        assertEquals("两次输入的新口令不一致", passwordRuleViolation("old", "abcdef", "abcdeg", zh))
        assertNull(passwordRuleViolation("old", "abcdef", "abcdef", zh))

        // With the same "unavailable" code, only the net flag decides between the network message
        // and the server-unavailable message.
        fun msg(code: String?, status: Int, net: Boolean = false) = changePasswordMessage(ChangePasswordResult(false, code, status, net))
        // A successful result maps to an empty message.
        assertEquals("", changePasswordMessage(ChangePasswordResult(true, null, 204, false)))
        assertEquals("网络错误，请检查网络后重试", msg("unavailable", 0, net = true))
        assertEquals("服务端暂时不可用，请稍后重试", msg("unavailable", 0))
        assertEquals("当前口令错误次数过多，请 10 分钟后再试", msg("http-429", 429))
        assertEquals("登录已失效，请重新登录后再改", msg("unauthenticated", 401))
        assertEquals("改密失败（服务端返回 HTTP 500）", msg("http-500", 500))
    }
}

/**
 * Opens Settings, taps the row and returns the page that tap opened.
 */
private fun Screen.openPasswordPage(): Screen {
    val st = openSettingsPage()
    st.tap("Change password")
    return st.openedPage()
}
