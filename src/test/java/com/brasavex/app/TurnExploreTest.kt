package com.brasavex.app

import com.brasavex.example.AppHost
import com.brasavex.example.Screen
import com.tencent.kuikly.core.base.DeclarativeBaseView
import com.tencent.kuikly.core.base.Event
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.views.ImageView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

private fun Screen.turnIcon(name: String) {
    val out = ArrayList<DeclarativeBaseView<*, *>>()
    fun walk(v: DeclarativeBaseView<*, *>) { out.add(v); if (v is ViewContainer<*, *>) v.krChildren.toList().forEach { walk(it) } }
    walk(delegator.pager!!)
    val img = out.filterIsInstance<ImageView>().firstOrNull { (it.krAttr.krProps["src"] as? String).orEmpty().contains("ic_$name") }
        ?: throw AssertionError("no icon $name:\n" + text())
    var v: DeclarativeBaseView<*, *>? = img
    while (v != null && !v.krEvent.krHas(Event.CLICK)) v = v.krParent
    v!!.krEvent.krFire(Event.CLICK, com.tencent.kuikly.core.base.ClickParams())
    AppHost.idle(200)
}

@RunWith(RobolectricTestRunner::class)
class TurnExploreTest {
    fun dump(s: Screen, tag: String) { java.io.File("/tmp/turnx/$tag.txt").writeText(s.text()) }

    @Test
    fun explore() {
        val s = TestGateway.launchLoggedIn()
        dump(s, "00home")
        s.turnIcon("new_session")
        AppHost.idle(1500)
        dump(s, "01new")
        s.type("Message BrasaVex", "hello world\nsecond line")
        s.enter("hello world")
        s.waitUntil("reply") { s.has("收到") }
        AppHost.idle(1500)
        dump(s, "02reply")
        s.type("Message BrasaVex", "slow 6")
        s.enter("slow 6")
        AppHost.idle(1500)
        s.type("Running", "queued one")
        s.enter("queued one")
        AppHost.idle(1500)
        dump(s, "03queued")
        s.turnIcon("stop")
        AppHost.idle(3000)
        dump(s, "04stopped")
        s.type("Message BrasaVex", "ls")
        s.enter("ls")
        AppHost.idle(4000)
        s.type("Message BrasaVex", "ask 选哪个 | 甲 | 乙 | 丙")
        s.enter("ask")
        AppHost.idle(4000)
        dump(s, "05ask")
        println("RPCS " + TestGateway.gw.received().filter { it.kind == "rpc" }.map { it.name + " " + it.params })
    }
}
