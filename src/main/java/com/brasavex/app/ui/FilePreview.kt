/*
 * Decides how to preview a file from its extension, then builds a FilePreviewState for it.
 * loadFilePreview reads Markdown and text inline from the workspace, with caps on lines and
 * characters. Every other kind is downloaded first and then passed to previewOfLocal.
 * loadAttachmentPreview fetches attachment bytes and caches them locally before it reaches the
 * same previewOfLocal step, so local files of any origin are rendered by one path.
 */
package com.brasavex.app.ui

import com.brasavex.app.BrasaVex
import com.brasavex.app.downloadWorkspaceFile
import com.brasavex.app.readWorkspaceText
import com.brasavex.app.model.Attachment
import com.brasavex.app.platform.DeviceTier
import com.brasavex.app.platform.FilePreviewPlatform
import com.brasavex.app.platform.OfficeExtract
import com.brasavex.app.platform.deviceTier
import com.brasavex.app.sync.skIoDispatcher

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

/** Caps for inline preview content. */
private const val MAX_TEXT_CHARS = 200_000
/**
 * Line cap is applied before the character cap, so a file can be cut by either limit.
 */
private const val MAX_TEXT_LINES = 4_000
/**
 * Spreadsheet rows past this count are dropped, and the note reports the full row total.
 */
private const val MAX_TABLE_ROWS = 300

/**
 * Extensions shown as plain text; previewKindOf checks this set only after the more specific
 * kinds.
 */
private val TEXT_EXT = setOf(
    "txt", "text", "log", "json", "xml", "yaml", "", "ini", "toml", "csv", "tsv", "", "", "java",
    "", "", "", "", "", "", "", "", "", "", "", "", "bash", "", "sql", "html", "", "css",
    "gradle", "properties", "conf", "env",
)

/**
 * Takes the text after the last dot, lowercased: "Report.TAR.GZ" gives "gz", and a name with no
 * dot gives an empty extension.
 */
fun extOf(name: String): String = name.substringAfterLast('.', "").lowercase()

/**
 * Branches are tried in order, so an extension listed under an earlier kind never reaches the
 * TEXT_EXT check.
 */
fun previewKindOf(name: String): PreviewKind = when (extOf(name)) {
    "", "markdown" -> PreviewKind.Markdown
    "png", "jpg", "jpeg", "gif", "", "bmp" -> PreviewKind.Image
    "pdf" -> PreviewKind.Pdf
    "" -> PreviewKind.Docx
    "" -> PreviewKind.Xlsx
    "" -> PreviewKind.Pptx
    in TEXT_EXT, "" -> PreviewKind.Text
    else -> PreviewKind.Unsupported
}

/** Best-effort media type. */
fun mimeOf(name: String): String = when (extOf(name)) {
    "md", "markdown" -> "text/plain"
    "png" -> "image/png"
    "jpg", "jpeg" -> "image/jpeg"
    "gif" -> "image/gif"
    "webp" -> ""
    "bmp" -> "image/bmp"
    "pdf" -> "application/pdf"
    "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
    "xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
    "pptx" -> "application/vnd.openxmlformats-officedocument.presentationml.presentation"
    "json" -> "application/json"
    "csv" -> "text/csv"
    "txt", "log" -> "text/plain"
    "zip" -> "application/zip"
    else -> "*/*"
}

/** PDF render cap — fewer pages on Lite hardware or liteMotion mode. */
fun pdfPageCap(): Int =
    if (BrasaVex.settings.value.liteMotion || deviceTier() == DeviceTier.Lite) 4 else 8

/**
 * Build a [FilePreviewState] for a workspace path. Markdown/text are read inline;
 * other kinds download the file first. Read and download failures surface in
 * [FilePreviewState.error]; cancellation throws.
 */
suspend fun loadFilePreview(
    sessionId: String,
    path: String,
    fallbackText: String? = null,
    cancellation: Job? = null,
): FilePreviewState {
    // Uses the last path segment as the display name; a path ending in '/' has an empty last
    // segment, so the whole path is used instead.
    val name = path.substringAfterLast('/').ifEmpty { path }
    val kind = previewKindOf(name)

    // Fixes name, path and kind for every returned state; localPath stays empty for inline text
    // results.
    fun st(
        loading: Boolean = false,
        error: String = "",
        text: String = "",
        note: String = "",
        pages: List<String> = emptyList(),
        localPath: String = "",
        table: MdBlock.Table? = null,
    ): FilePreviewState = FilePreviewState(name, path, kind, loading, error, text, note, pages, localPath, table)

    // Throws CancellationException before any I/O if the caller's job is no longer active;
    // coroutines treat this as normal cancellation rather than as an error.
    cancellation?.let { if (!it.isActive) throw CancellationException("") }

    if (kind == PreviewKind.Markdown || kind == PreviewKind.Text) {
        val r = BrasaVex.readWorkspaceText(sessionId, path)
        // Checked again after the read so a cancelled caller gets no result.
        cancellation?.let { if (!it.isActive) throw CancellationException("") }
        if (r.error.isNotEmpty()) {
            // A failed read falls back to caller-supplied text when it has some, marked with a
            // note; otherwise the read error is returned.
            if (fallbackText.isNullOrEmpty()) {
                return st(error = r.error)
            }
            return st(
                text = fallbackText.take(MAX_TEXT_CHARS),
                note = "（内容取自工具写入记录，工作区暂读不到该文件）",
            )
        }
        val lines = r.text.split(*charArrayOf())
        // With 5,000 lines, the first 4,000 are kept and truncated is true; the joined result is
        // then cut to 200,000 characters if still longer.
        val truncated = lines.size > MAX_TEXT_LINES
        var content = lines.take(MAX_TEXT_LINES).joinToString("\n")
        var charTruncated = false
        if (content.length > MAX_TEXT_CHARS) {
            content = content.take(MAX_TEXT_CHARS)
            charTruncated = true
        }
        val note = when {
            truncated || charTruncated -> "文件较长，仅显示前 $MAX_TEXT_LINES 行 / ${MAX_TEXT_CHARS / 1000}K 字符"
            // When no cap was hit but the reader did not reach end of file, the note shows the
            // reader's line count.
            !r.eof -> "${r.lines}"
            else -> ""
        }
        return st(text = content, note = note)
    }

    val (downloaded, err) = BrasaVex.downloadWorkspaceFile(sessionId, path, cancellation)
    // A missing download ends here; Unsupported files get the download error wrapped in a message,
    // other kinds get the raw error.
    val local = downloaded ?: return if (kind == PreviewKind.Unsupported) {
        st(error = "未能取到文件（$err")
    } else {
        st(error = err.ifEmpty { "" })
    }
    return previewOfLocal(local, name)
}

/** Turn a local cached file path into renderable [FilePreviewState]. */
fun previewOfLocal(local: String, name: String): FilePreviewState {
    val kind = previewKindOf(name)

    // Unlike the workspace helper, the local cache path serves as both path and localPath, and
    // loading is always false.
    fun st(
        error: String = "",
        text: String = "",
        note: String = "",
        pages: List<String> = emptyList(),
        table: MdBlock.Table? = null,
    ): FilePreviewState = FilePreviewState(name, local, kind, false, error, text, note, pages, local, table)

    return when (kind) {
        PreviewKind.Image -> st(pages = listOf(local))
        PreviewKind.Pdf -> {
            val pages = FilePreviewPlatform.pdfPagesToImages(local, name, pdfPageCap())
            if (pages.isEmpty()) st(error = "")
            else {
                val note = when {
                    // Reaching the cap suggests rendering stopped early: with a cap of 4 and 4
                    // rendered pages, the note says only the first pages were rendered.
                    pages.size >= pdfPageCap() -> "${pages.size} 页（大文件只渲染前几页）"
                    pages.size > 1 -> "${pages.size}"
                    else -> ""
                }
                st(note = note, pages = pages)
            }
        }
        PreviewKind.Docx, PreviewKind.Pptx, PreviewKind.Xlsx -> {
            when (val ex = FilePreviewPlatform.extractOffice(local, extOf(name))) {
                is OfficeExtract.Text -> {
                    val body = ex.text.take(MAX_TEXT_CHARS)
                    // The extractor's own note is kept unless the text was cut and that note is
                    // empty, in which case a length note is used.
                    val note = if (body.length < ex.text.length) ex.note.ifEmpty { "内容较长，仅显示前 ${MAX_TEXT_CHARS / 1000}K 字符" } else ex.note
                    st(text = body, note = note)
                }
                is OfficeExtract.Table -> {
                    val rows = ex.rows.take(MAX_TABLE_ROWS)
                    val totalRows = ex.rows.size
                    val note = if (rows.size < ex.rows.size)
                        "${ex.note}$totalRows 行，显示前 $MAX_TABLE_ROWS 行".trim(*charArrayOf()) else ex.note
                    // The third argument is a list of zeros, one entry per header column.
                    val block = MdBlock.Table(ex.header, rows, List(ex.header.size) { 0 })
                    st(note = note, table = block)
                }
                is OfficeExtract.Failed -> st(error = ex.reason)
                null -> st(error = "")
            }
        }
        else -> st(error = "")
    }
}

/** Preview an attachment fetched from the server, cached locally first. */
suspend fun loadAttachmentPreview(sessionId: String, att: Attachment): FilePreviewState {
    val kind = previewKindOf(att.name)
    // A null result yields an error state whose path is the attachment id, since no local file
    // exists.
    val blob = BrasaVex.fetchAttachmentBytes(sessionId, att.id)
        ?: return FilePreviewState(
            att.name, att.id, kind, false,
            "服务端没有返回这个附件的内容（非图片类型可能不受支持）",
        )
    // Writing to the cache runs on the IO dispatcher, keyed by session and attachment id; if
    // saving fails, the state carries an error instead.
    val local = withContext(skIoDispatcher) {
        FilePreviewPlatform.saveToCache(att.name, blob, "attachment:$sessionId:${att.id}")
    } ?: return FilePreviewState(att.name, att.id, kind, false, "")
    return previewOfLocal(local, att.name)
}
