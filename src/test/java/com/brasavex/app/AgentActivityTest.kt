package com.brasavex.app

import com.brasavex.app.TestGateway.gw
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 21–22: the strip and its sheet (jobs, sub-agents, todos), a sub-agent's transcript, the question card. */
@RunWith(RobolectricTestRunner::class)
class AgentActivityTest {
    @Test
    fun subAgentOpensFromTheSheetAndTheBackBarReturnsToTheParent() {
        val s = TurnUi.freshSession()
        val parent = BrasaVex.currentSession.value!!
        TurnUi.send(s, "subagent slow 8")
        s.waitText("1 子代理", 20)
        s.tap("1 子代理")
        s.tap("子代理", exact = true)
        s.waitText("进行中")
        s.tap("一次性")
        s.waitText("Back to parent session")
        assertTrue(BrasaVex.currentSession.value != parent)
        s.waitText("完毕。", 30)
        s.tap("Back to parent session")
        s.waitUntil("the parent session") { BrasaVex.currentSession.value == parent && s.has("Text \"subagent slow 8\"") }
        s.waitText("子代理完成：", 30)
        assertFalse(s.has("Back to parent session"))
    }

    @Test
    fun todosAndABackgroundJobShowInTheStripAndSheet() {
        val s = TurnUi.freshSession()
        TurnUi.send(s, "todo 买菜; 做饭; 洗碗")
        s.waitText("下一步：", 20)
        s.waitText("完成 3 项：买菜、做饭、洗碗", 20)
        TurnUi.send(s, "job 数文件")
        s.waitText("1 任务 · 0 子代理", 20)
        assertTrue(s.has("3/3"))
        s.tap("1 任务 · 0 子代理")
        s.tap("后台任务", exact = true)
        s.waitText("Text \"数文件\"")
        s.tap("待办", exact = true)
        s.waitText("Text \"洗碗\"")
        assertTrue(s.has("Text \"买菜\"") && s.has("Text \"做饭\""))
    }

    @Test
    fun stripAndSheetCountsFollowTheTodosAsTheyAreTicked() {
        val s = TurnUi.freshSession()
        // A long job label leaves the strip no room for words: its counts turn to icons. Todos arrive then.
        TurnUi.send(s, "job 把工作区里的每一个文件都数一遍再汇总成表")
        s.waitUntil("the strip's icon counts") { TurnUi.hasIcon(s, "terminal") }
        TurnUi.send(s, "todo 买菜; 做饭; 洗碗")
        s.waitUntil("the strip's todo count ticking") { s.text().contains(Regex("Text \"[123]/3\"")) }
        s.waitGone("ic_terminal", 20)
        // The sheet opened while todos are ticked off counts them in its tab.
        TurnUi.send(s, "todo 甲; 乙")
        s.waitText("下一步：", 20)
        s.tap("下一步：")
        s.waitText("完成 2 项", 20)
        s.waitText("Text \"2/2\"")
    }

    @Test
    fun questionCardTakesOptionsMultiSelectAndCustomText() {
        val s = TurnUi.freshSession()
        TurnUi.send(s, "ask 选哪个 | 甲 | 乙 | 丙")
        s.waitText("跳过本题", 20)
        assertTrue(s.has("1 / 2") && s.has("Text \"选哪个\""))
        s.tap("乙", exact = true) // single choice moves on by itself
        s.waitText("2 / 2")
        s.tap("甲", exact = true)
        s.tap("丙", exact = true)
        s.tap("甲", exact = true) // a second tap unticks
        s.type("输入你的答案", "丁")
        s.tap("提交")
        s.waitText("收到回答——选择：乙；多选：丙、丁。", 20)
        s.waitGone("跳过本题")
        val answers = gw.rpcs("session/answerQuestion").last()["answer"]!!.jsonObject["answers"]!!.jsonArray.map { it as JsonObject }
        assertEquals(listOf("q1", "q2"), answers.map { it["id"]!!.jsonPrimitive.content })
        assertEquals(listOf("[\"乙\"]", "[\"丙\"]"), answers.map { it["selected"].toString() })
        assertEquals(listOf(null, "丁"), answers.map { it["custom"]?.jsonPrimitive?.content })
        s.waitText("Input value=\"\" placeholder=\"Message BrasaVex\"")
    }

    @Test
    fun skippedQuestionsAreSentWithNothingSelected() {
        val s = TurnUi.freshSession()
        TurnUi.send(s, "ask 继续吗")
        s.waitText("跳过本题", 20)
        s.tap("跳过本题")
        s.waitText("2 / 2")
        s.tap("跳过本题") // skipping the last question submits
        s.waitText("收到回答——选择：跳过；多选：跳过。", 20)
        val answers = gw.rpcs("session/answerQuestion").last()["answer"]!!.jsonObject["answers"]!!.jsonArray
        assertEquals("[{\"id\":\"q1\",\"selected\":[]},{\"id\":\"q2\",\"selected\":[]}]", answers.toString())
        s.waitText("Input value=\"\" placeholder=\"Message BrasaVex\"")
    }

    @Test
    fun answerToAQuestionTheServerNoLongerHoldsDropsTheCard() {
        val s = TurnUi.freshSession()
        TurnUi.send(s, "ask 还在吗")
        s.waitText("跳过本题", 20)
        // the gateway lost the pending question (e.g. it restarted) without telling the app
        val session = gw.rpc.sessions[BrasaVex.currentSession.value!!]!!
        val lost = synchronized(gw.rpc.lock) { session.question!!.also { session.question = null } }
        try {
            s.tap("是", exact = true)
            s.tap("跳过本题")
            s.waitGone("跳过本题")
            s.waitText("这轮提问已结束（服务端不再等待），输入框已恢复")
            assertTrue(s.has("placeholder=\"Running") || s.has("placeholder=\"Message BrasaVex"))
        } finally {
            lost.answer.complete(JsonObject(emptyMap())) // let the stand-in's turn finish
        }
    }
}
