/*
 * Drives the Skills page opened from the drawer, with a global skill seeded on disk. It first
 * creates a new session so the catalog also covers that session's workspace skills. It then
 * uploads a generated zip three times: to global, to the workspace, and to global again, which
 * conflicts until overwrite is ticked. Checks cover the catalog counts, the installed file on disk
 * and the target of each skill/upload call.
 */
package com.brasavex.app

import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Job 38: the Skills page (drawer → router → PageActivity), catalog and zip upload. */
@RunWith(RobolectricTestRunner::class)
class SkillsTest {
    /**
     * Builds in memory a zip holding one SKILL.md inside a folder named after the skill, with name
     * and description front matter.
     */
    private fun skillZip(name: String): ByteArray = ByteArrayOutputStream().also { b ->
        ZipOutputStream(b).use { z ->
            z.putNextEntry(ZipEntry("$name/SKILL.md"))
            z.write("---\nname: $name\ndescription: says hi\n---\nSay hi.\n".toByteArray())
            z.closeEntry()
        }
    }.toByteArray()

    @Test
    fun catalogUploadToGlobalAndWorkspaceAndOverwriteOnConflict() {
        // The seeded global skill makes the catalog start at 1.
        File(TestGateway.skills, "tdd").mkdirs()
        File(TestGateway.skills, "tdd/SKILL.md").writeText("---\nname: tdd\ndescription: test first\n---\n")
        val main = TestGateway.launchLoggedIn()
        val before = BrasaVex.currentSession.value
        main.tap("ic_new_session") // the catalog then includes the session's workspace skills
        // Waits for a session that is non-null and differs from the one before.
        main.waitUntil("a session") { BrasaVex.currentSession.value.let { it != null && it != before } }
        main.openDrawer("Skills"); main.tap("Skills", true)
        val page = main.openedPage()
        page.waitText("共 1 个 · 生效 1 个")
        assertTrue(page.has("tdd"))
        val zip = Docs.write("hello-skill.zip", skillZip("hello"))

        // Each upload picks the same zip. The workspace target is chosen by tapping its option,
        // otherwise the sheet's default global target is used.
        fun upload(workspace: Boolean) {
            page.tap("上传技能包", true)
            page.tap("点击选择文件")
            main.answerPicker(zip) // the picker belongs to the launcher activity
            page.waitText("hello-skill.zip")
            if (workspace) page.tap("当前工作区")
            page.tap("安装", true)
        }
        upload(workspace = false)
        page.waitText("已安装 hello-skill.zip")
        page.waitText("共 2 个")
        upload(workspace = true)
        page.waitText("共 3 个")
        // The workspace install lands under `.skills` in the workspace.
        assertTrue(File(TestGateway.workspace, ".skills/hello/SKILL.md").isFile)
        // The same skill again in the same place: a conflict, then a replace once overwrite is ticked.
        upload(workspace = false)
        page.waitText("目标根已存在同名技能")
        assertTrue(page.has("skill already exists")) // the gateway's refusal shows in the sheet
        page.tap("目标根已存在同名技能")
        page.tap("安装", true)
        page.waitGone("目标根已存在同名技能")
        // The final catalog has workspace 1 and global 2: tdd plus hello.
        page.waitUntil("the reloaded catalog") { page.has("工作区 · 1") && page.has("全局 · 2") }

        val sent = TestGateway.gw.rpcs("skill/upload")
        // Four calls: global, the workspace at `hostCwd`, the refused global, and the overwriting
        // global.
        assertEquals(listOf("global", "workspace:" + BrasaVex.hostCwd, "global", "global"),
            sent.map { it["target"]!!.jsonPrimitive.content })
        // The last upload carries overwrite true.
        assertEquals("true", sent.last()["overwrite"]?.jsonPrimitive?.content)
    }
}
