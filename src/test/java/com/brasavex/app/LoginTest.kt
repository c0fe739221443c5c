package com.brasavex.app

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 1: log in on the login card; empty fields and a wrong password show their errors. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @Test
    fun wrongPasswordShowsItsErrorThenTheRightOneLogsIn() {
        val s = TestGateway.launch()
        s.tap("登录 / Sign In")
        s.waitText("请输入账号和密码")
        s.type("账号 / Account", "demo")
        s.type("密码 / Password", "nope")
        s.tap("登录 / Sign In")
        s.waitText("登录失败，请检查账号密码")
        assertEquals(0, TestGateway.gw.rpcs("initialize").size)
        s.logIn()
        s.waitText("Start a conversation")
        assertEquals(1, TestGateway.gw.rpcs("initialize").size)
    }
}
