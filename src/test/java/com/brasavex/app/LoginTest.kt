package com.brasavex.app

import com.brasavex.app.AppHarness.delegator
import com.brasavex.app.AppHarness.launchMain
import com.brasavex.app.AppHarness.screen
import com.brasavex.app.AppHarness.waitText
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @Test
    fun showsLoginCard() {
        val a = launchMain()
        println(screen(a))
        waitText(a, "登录")
    }
}
