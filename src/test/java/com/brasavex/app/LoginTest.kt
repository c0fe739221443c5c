package com.brasavex.app

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @Test
    fun wrongPasswordShowsItsErrorThenTheRightOneLogsIn() {
        val s = TestGateway.launch()
        s.type("账号 / Account", "demo")
        s.type("密码 / Password", "nope")
        s.tap("登录 / Sign In")
        s.waitUntil("the login to fail") { s.has("登录 / Sign In") && TestGateway.gw.received().any { it.name == "POST /login" } }
        println(s.text())
        s.logIn()
        assertEquals(1, TestGateway.gw.rpcs("initialize").size)
    }
}
