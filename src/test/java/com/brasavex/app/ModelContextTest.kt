/*
 * Tests reasoning effort, agent presets and context usage against the test gateway by tapping the
 * UI and then reading the RPCs the gateway recorded. The effort test picks a tier on the model
 * chip, checks that session/selectModel carries it, then opens a new session and expects
 * model/select to carry the same tier. The preset test selects a concise preset and checks the
 * reply carries no thinking or stats rows. The ring test ends a turn and reads the context sheet's
 * breakdown.
 */
package com.brasavex.app

import com.brasavex.app.TestGateway.gw
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 16–18: reasoning effort, agent preset of a blank session, context-window usage. */
@RunWith(RobolectricTestRunner::class)
class ModelContextTest {
    /**
     * Keeps the recorded calls of one method whose sessionId equals sid; the primitive's content
     * is the bare string, without JSON quotes.
     */
    private fun selects(method: String, sid: String) = gw.rpcs(method).filter { it["sessionId"]?.jsonPrimitive?.content == sid }

    @Test
    fun effortChosenOnTheModelChipIsSentAndCarriedToTheNextSession() {
        val s = TurnUi.freshSession()
        val sid = BrasaVex.currentSession.value!!
        s.waitText("Text \"Plain 1\"")
        s.tap("Plain 1")
        s.waitText("思考强度")
        assertTrue(listOf("低", "中", "高").all { s.has("Text \"$it\"") })
        s.tap("高", exact = true)
        s.waitUntil("the effort to be applied") { selects("session/selectModel", sid).isNotEmpty() }
        assertEquals("high", selects("session/selectModel", sid).last()["reasoningEffort"]?.jsonPrimitive?.content)
        // In the screen dump, the Text right after the model name must now be the chosen tier.
        s.waitUntil("the chip to read 高") { s.text().substringAfter("Text \"Plain 1\"").trimStart().startsWith("Text \"高\"") }
        // the saved tier is applied to the next session when it opens
        TurnUi.icon(s, "new_session")
        s.waitUntil("a new session") { BrasaVex.currentSession.value != sid }
        val next = BrasaVex.currentSession.value!!
        // The next session gets the saved tier through model/select, not session/selectModel.
        s.waitUntil("the effort re-applied") { selects("model/select", next).isNotEmpty() }
        assertEquals("high", selects("model/select", next).last()["reasoningEffort"]?.jsonPrimitive?.content)
    }

    @Test
    fun presetPickedForABlankSessionShapesItsReplies() {
        val s = TurnUi.freshSession()
        val sid = BrasaVex.currentSession.value!!
        s.longPress("新会话", exact = true)
        s.tap("切换 Preset")
        s.waitText("简洁")
        s.tap("简洁", exact = true)
        s.waitUntil("the preset to be selected") { selects("agentPreset/select", sid).isNotEmpty() }
        assertEquals("concise", selects("agentPreset/select", sid).last()["agentPreset"]?.jsonPrimitive?.content)
        TurnUi.send(s, "你好 预设")
        s.waitText("收到：「你好 预设」")
        // The pause lets late rows arrive, so the absence checks below cannot pass too early.
        TurnUi.pause(300)
        assertFalse(s.has("思考"))
        assertFalse(s.has("Text \"统计\""))
    }

    @Test
    fun ringOpensTheContextSheetWithTheBreakdown() {
        val s = TurnUi.freshSession()
        TurnUi.send(s, "数一数")
        s.waitText("收到：「数一数」")
        s.waitUntil("the turn to end") { TurnUi.hasIcon(s, "send") }
        TurnUi.pause(300)
        TurnUi.ring(s)
        s.waitText("上下文已用 0%")
        assertTrue(s.has("K / 128K"))
        // Only the dump after the sheet's heading is searched, so the breakdown rows are matched
        // in the sheet.
        val sheet = s.text().substringAfter("上下文已用")
        assertTrue(sheet, sheet.contains("Text \"系统提示词\"") && sheet.contains("Text \"~1000\""))
        assertTrue(sheet, sheet.contains("Text \"工具\"") && sheet.contains("Text \"~200\""))
        assertTrue(sheet.contains("Text \"对话消息\""))
    }
}
