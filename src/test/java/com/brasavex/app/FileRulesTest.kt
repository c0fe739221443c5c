package com.brasavex.app

import com.brasavex.app.model.ChunkedUpload
import com.brasavex.app.ui.FileActionId
import com.brasavex.app.ui.PreviewKind
import com.brasavex.app.ui.fileActionItems
import com.brasavex.app.ui.mimeOf
import com.brasavex.app.ui.previewKindOf
import com.brasavex.app.ui.primaryFileAction
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

/** Rules the file jobs rest on: chunk sizes of a chunked upload, preview kind / media type and the file actions. */
class FileRulesTest {
    @Test
    fun chunkPlanKeepsBase64UnderTheServerLimitAndReassembles() {
        // 262 144 base64 chars carry 196 608 raw bytes (a multiple of 3: no padding mid-stream).
        assertEquals(listOf(196_608, 196_608, 196_608, 110_176), ChunkedUpload.plan(700_000, 262_144))
        assertEquals(listOf(196_608), ChunkedUpload.plan(196_608, 262_144))
        assertEquals(emptyList<Int>(), ChunkedUpload.plan(0, 262_144))
        assertEquals(listOf(3, 3, 1), ChunkedUpload.plan(7, 2)) // a limit under one base64 quad still moves 3 bytes
        val data = ByteArray(1000) { it.toByte() }
        val plan = ChunkedUpload.plan(data.size, 400)
        assertArrayEquals(data, plan.indices.map { ChunkedUpload.slice(data, it, plan) }.reduce { a, b -> a + b })
    }

    @Test
    fun previewKindMimeAndActionsAsTheCodeHasThem() {
        assertEquals(PreviewKind.Text, previewKindOf("notes.TXT"))
        assertEquals(PreviewKind.Markdown, previewKindOf("Makefile")) // no extension
        assertEquals(PreviewKind.Image, previewKindOf("a.jpeg"))
        assertEquals(PreviewKind.Pdf, previewKindOf("doc.pdf"))
        assertEquals(PreviewKind.Unsupported, previewKindOf("report.docx"))
        assertEquals(PreviewKind.Unsupported, previewKindOf("archive.zip"))
        assertEquals("image/png", mimeOf("x.PNG"))
        assertEquals("application/vnd.openxmlformats-officedocument.wordprocessingml.document", mimeOf("r.docx"))
        assertEquals("*/*", mimeOf("archive.tar"))
        // Previewable files open in the app and offer it first; the rest go straight to another app.
        assertEquals(FileActionId.LOCAL, primaryFileAction("notes.txt"))
        assertEquals(FileActionId.OTHER, primaryFileAction("report.docx"))
        assertEquals(listOf(FileActionId.LOCAL, FileActionId.OTHER, FileActionId.SHARE, FileActionId.COPY), fileActionItems("notes.txt").map { it.id })
        assertEquals(listOf(FileActionId.OTHER, FileActionId.SHARE, FileActionId.COPY), fileActionItems("report.docx").map { it.id })
    }
}
