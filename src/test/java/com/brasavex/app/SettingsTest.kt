package com.brasavex.app

import com.brasavex.app.ui.Sk
import com.brasavex.app.ui.hex6
import com.brasavex.example.Screen
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.TouchParams
import com.tencent.kuikly.core.base.ViewContainer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 33: the Settings rows (look, voice, session, performance, about). */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /** A segment is picked when its pill is filled. */
    private fun Screen.picked(label: String) =
        delegator.findView(label, exact = true)!!.krParent!!.krAttr.krProps["backgroundColor"] != Color.TRANSPARENT

    /** A switch is on when its knob sits at the right (the row: icon, titles, track ⟨knob⟩). */
    private fun Screen.switchedOn(title: String): Boolean {
        val row = delegator.findView(title, exact = true)!!.krParent!!.krParent as ViewContainer<*, *>
        val track = row.krChildren.last() as ViewContainer<*, *>
        return track.krChildren.single().krAttr.krProps["marginLeft"] == 20f
    }

    private fun Screen.colorOf(text: String): Any? = delegator.findView(text, exact = true)!!.krAttr.krProps["color"]
    private fun Screen.fontOf(text: String): Any? = delegator.findView(text, exact = true)!!.krAttr.krProps["fontSize"]
    private fun Screen.menuIcon() = text().lines().first { "ic_menu" in it }

    /** Drags the font-size slider (the view under the size row) to [pageX] and lets go. */
    private fun Screen.slideFont(pageX: Float) {
        val block = delegator.findView("Font size", exact = true)!!.krParent!!.krParent as ViewContainer<*, *>
        val slider = block.krChildren[1]
        slider.krEvent.krFire("touchDown", TouchParams(pageX))
        slider.krEvent.krFire("touchUp", TouchParams(pageX))
    }

    private val switches = listOf("Todo pill", "Lite motion", "List virtualization")

    @Test
    fun eachRowShowsAndKeepsItsChoice() {
        val s = TestGateway.launch()
        assertTrue(s.has("ic_eye?tint=" + Sk.lightTheme.labelTertiary.hex6())) // icons take the saved theme when first built
        s.logIn()
        var st = s.openSettingsPage()
        assertTrue(st.has("0.3.2 (121)"))
        assertTrue(st.has("Protocol version"))
        val before = switches.map { st.switchedOn(it) }
        val lightTitle = st.colorOf("Settings")
        val lightHome = s.colorOf("BrasaVex")
        val lightMenu = s.menuIcon()
        val bodyFont = s.fontOf("Message BrasaVex")

        for (pick in listOf("Dark", "Verbose", "Hybrid")) {
            st.tap(pick, exact = true)
            st.waitUntil("$pick picked") { st.picked(pick) }
        }
        s.waitUntil("the home icons tinted for the dark theme") { s.menuIcon() != lightMenu }
        st.slideFont(10_000f)
        st.waitText("Large · 18pt")
        s.waitUntil("the home screen at 18pt") { s.fontOf("Message BrasaVex") != bodyFont }
        switches.forEach { st.tap(it, exact = true) }
        st.waitUntil("the switches flipped") { switches.map { st.switchedOn(it) } == before.map { !it } }
        st.waitUntil("the dark theme") { st.colorOf("Settings") != lightTitle }
        s.waitUntil("the home screen in the dark theme") { s.colorOf("BrasaVex") != lightHome }

        // A page opened again shows the stored choices.
        st.back()
        st = s.openSettingsPage()
        for (pick in listOf("Dark", "Verbose", "Hybrid")) assertTrue(pick, st.picked(pick))
        assertTrue(st.has("Large · 18pt"))
        assertEquals(before.map { !it }, switches.map { st.switchedOn(it) })

        // The app language rebuilds the pages in the chosen language.
        st.tap("Chinese", exact = true)
        st.waitText("设置")
        assertTrue(st.has("外观"))
        st.tap("English", exact = true)
        st.waitText("Appearance")
        assertNotEquals(lightTitle, st.colorOf("Settings"))
    }
}
