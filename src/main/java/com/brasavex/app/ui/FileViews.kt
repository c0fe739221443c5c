/*
 * Runs a workspace file browser and a file preview overlay for the current session on a MainPage.
 * To list files, openFileBrowser shows the browser and loads the root. loadFileList then fetches
 * one directory in a coroutine with a timeout, builds sorted rows, and posts them to the UI only
 * if its request number is still the newest. Taps and long presses on rows first pass
 * rowStillValid, which checks the loading state, the session and the cwd. Each of the three
 * preview openers calls beginPreview, sets a loading state, resolves the final state in a
 * coroutine, and publishes it only while its request number matches previewRequest. The two render
 * functions return builder lambdas that read these page fields.
 */
package com.brasavex.app.ui

import com.brasavex.app.BrasaVex
import com.brasavex.app.currentSessionCwd
import com.brasavex.app.files.WorkspaceFileActions
import com.brasavex.app.model.Attachment
import com.brasavex.app.model.FileTypes
import com.brasavex.app.platform.threadTag
import com.brasavex.app.sync.skIoDispatcher
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.ImageUri
import com.tencent.kuikly.core.coroutines.launch
import com.tencent.kuikly.core.directives.vforIndex
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.layout.FlexAlign
import com.tencent.kuikly.core.layout.FlexDirection
import com.tencent.kuikly.core.layout.FlexJustifyContent
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/** Timeout and row cap for a workspace listing. */
private const val FILE_LIST_TIMEOUT_MS = 12_000L
/**
 * Rows past this count are counted, not shown. For example, a listing of 230 entries shows 200
 * rows and sets fileListTruncated to 30.
 */
private const val MAX_FILE_ROWS = 200

/**
 * Open the workspace file browser and list the workspace root.
 */
fun MainPage.openFileBrowser() {
    // The flag is set before the load starts, so the browser appears at once with the loading
    // text.
    showFileBrowser = true
    // An empty dir means the workspace root. resolve in fileRowsOf and the title text in
    // renderFileBrowser both treat "" this way.
    loadFileList("")
}

/**
 * Fetch one directory level into [fileRows]. Failures surface in the visible list; a
 * newer load supersedes an older one so an in-flight request cannot overwrite the
 * directory the user already navigated to.
 */
fun MainPage.loadFileList(dir: String) {
    val sid = BrasaVex.currentSession.value
    // With no session, only the error is set and no job is launched. fileListDir, the rows and the
    // loading flag keep their previous values.
    if (sid == null) {
        fileListError = "还没打开会话"
        return
    }
    // The cwd is read now and stamped into every row, so that rowStillValid can later reject
    // gestures once the session's cwd has changed.
    val cwd = BrasaVex.currentSessionCwd()
    // The counter is bumped before anything else. The launched coroutine keeps this value and
    // compares it with fileListRequest twice, once before posting and once inside the posted
    // block.
    val request = ++fileListRequest
    // The previous load is cancelled. Any result it still produces is also dropped by the
    // request-number checks below.
    fileListJob?.cancel()
    // The page is kept in a named value so the coroutine and the posted block refer to this
    // MainPage explicitly.
    val page = this
    // Reset the list state before launching the load.
    fileListDir = dir
    // While loading is true, the error and empty notices are hidden and rowStillValid refuses
    // taps. The old fileRows stay on screen until the new result is posted.
    fileListLoading = true
    fileListTruncated = 0
    fileListError = ""
    // The job is stored so the next loadFileList call can cancel it.
    fileListJob = lifecycleScope.launch {
        var built: List<FileRow> = emptyList()
        var newError = ""
        try {
            // withTimeoutOrNull returns null after 12 seconds, which becomes the timeout error. A
            // listing carrying a non-empty error string shows that string. Otherwise its items are
            // turned into rows.
            val listing = withTimeoutOrNull(FILE_LIST_TIMEOUT_MS) { loadListing(sid, dir) }
            when {
                listing == null -> newError = "读取超时"
                listing.error.isNotEmpty() -> newError = listing.error
                else -> built = fileRowsOf(listing.items, sid, cwd, dir)
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that a cancelled load ends quietly instead of being
            // shown as a read failure.
            throw e
        } catch (e: Throwable) {
            println("[SK] listWorkspaceFiles failed: ${e::class.simpleName}")
            // Any other failure becomes a visible message, built from the exception message or,
            // failing that, the class name. The log line above records only the class name.
            newError = "读取失败：${e.message ?: e::class.simpleName ?: "未知错误"}"
        }
        // This first check keeps a load that has been superseded from posting anything to the UI
        // thread.
        if (request != page.fileListRequest) return@launch
        // Logs the directory, row count, error and thread tag after the request check has passed.
        println("[SK] files/list dir='$dir' rows=${built.size} err='$newError' tid=${threadTag()}")
        page.postToUi {
            // The check is repeated on the UI side because another loadFileList call can run
            // between posting this block and running it.
            if (request != page.fileListRequest) return@postToUi
            // Update rows in place; anything past the cap is counted, not shown.
            val capped = built.take(MAX_FILE_ROWS)
            try {
                // If the in-place update throws, the failure is only logged. fileListTruncated
                // then keeps the 0 set at the start of the load.
                page.fileRows.diffUpdate(capped)
                // Holds the count of hidden entries: 230 built rows give 30, and 200 or fewer give
                // 0.
                page.fileListTruncated = built.size - capped.size
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                println("[SK] fileRows update failed: ${e::class.simpleName}")
            }
            // Loading is cleared and the error is written even if the row update failed. On
            // success newError is "", which hides the error panel.
            page.fileListLoading = false
            page.fileListError = newError
        }
    }
}

/** Builds the rows of one listing, directories and files together, sorted by name. */
private fun fileRowsOf(
    items: List<Triple<String, Long, Boolean>>,
    sid: String,
    cwd: String,
    dir: String,
): List<FileRow> {
    // Builds a row's relative path. In dir "src", the name "a.kt" becomes "src/a.kt"; at the root
    // ("") it stays "a.kt".
    fun resolve(filename: String): String = if (dir.isEmpty()) filename else "$dir/$filename"
    // Sorting uses the lowercased row name, so "B.txt" sorts after "a.txt".
    val sortKey: (FileRow) -> String = { it.name.lowercase() }
    // The Triple holds name, size and a directory flag. Directory rows get an empty extension
    // label and size 0.
    val dirItems = items
        .filter { it.third }
        .map { (name, _, _) -> FileRow(sid, cwd, resolve(name), "", 0L, true) }
    // File rows carry the size from the listing and the extension from extOf, uppercased.
    val fileItems = items
        .filterNot { it.third }
        .map { (name, size, _) -> FileRow(sid, cwd, resolve(name), extOf(name).uppercase(), size, false) }
    // Directories and files are merged before sorting, so they interleave by name. sortedBy is
    // stable, so when two keys are equal the directory stays ahead of the file.
    return (dirItems + fileItems).sortedBy(sortKey)
}

/**
 * Activate a file-browser row: directories open in the list, files go to
 * [tapWorkspaceFile].
 */
fun MainPage.onFileRowTap(row: FileRow) {
    // Every tap passes the same identity check as a long press. A rejected tap only sets
    // fileListError.
    if (!rowStillValid(row)) return
    if (row.isDir) {
        // Opening a directory reloads the list with its relative path, and that path becomes the
        // new fileListDir.
        loadFileList(row.relativePath)
    } else {
        // Files go to tapWorkspaceFile with their path relative to the workspace root.
        tapWorkspaceFile(row.relativePath)
    }
}

/** Long-press → the action menu for a file; directories have no actions. */
fun MainPage.onFileRowLongPress(row: FileRow) {
    // A file action needs the same identity check as a tap.
    if (!rowStillValid(row)) return
    // The file's relative path goes to the action menu. renderFileBrowser registers the long press
    // only on file rows.
    openWorkspaceFileMenu(row.relativePath)
}

/**
 * Identity check for a gesture carried by a [FileRow]: no new list may be
 * loading, and the row must belong to the still-open session and its current
 * workspace cwd.
 */
fun MainPage.rowStillValid(row: FileRow): Boolean {
    // During a load, the visible rows can still belong to the previous directory, so gestures are
    // refused. The message set here is overwritten when the load posts its result at the end of
    // loadFileList.
    if (fileListLoading) {
        fileListError = "新列表加载中，稍等再点"
        return false
    }
    val now = BrasaVex.currentSession.value
    // A row keeps the session id captured when its listing was built. A null session or a
    // different session rejects it.
    if (now == null || now != row.sessionId) {
        fileListError = "会话已切换，重新打开文件列表"
        return false
    }
    // Compares the session's current cwd with the cwd stamped into the row by loadFileList.
    if (BrasaVex.currentSessionCwd() != row.workspaceCwd) {
        fileListError = "这个会话的工作区变了，重新打开文件列表"
        return false
    }
    return true
}

/**
 * Returns a builder lambda bound to this page. Each vif condition is passed as a lambda that reads
 * the page's fields.
 */
fun MainPage.renderFileBrowser(): ViewContainer<*, *>.() -> Unit {
    val ctx = this
    return {
            // The whole browser exists only while showFileBrowser is true.
            vif({ ctx.showFileBrowser }) {
                View {
                    attr {
                        // Zero offsets on all four sides make the browser cover its parent
                        // completely.
                        absolutePosition(0f, 0f, 0f, 0f)
                        flexDirection(FlexDirection.COLUMN)
                        backgroundColor(ctx.th.bgLayer1)
                    }
                    // Top bar — current directory + close.
                    View {
                        attr {
                            padding(14f, 8f, 12f, 8f)
                            flexDirection(FlexDirection.ROW)
                            alignItems(FlexAlign.CENTER)
                        }
                        Text {
                            attr {
                                // At the root the title is a fixed label. Otherwise it is "/" plus
                                // the directory, for example "/src/ui".
                                text(if (ctx.fileListDir.isEmpty()) "文件" else "/${ctx.fileListDir}")
                                fontSize(17f)
                                fontWeightBold()
                                color(ctx.th.labelPrimary)
                                flex(1f)
                                margin(left = 8f)
                            }
                        }
                        View {
                            attr {
                                width(40f)
                                height(40f)
                                justifyContent(FlexJustifyContent.CENTER)
                                alignItems(FlexAlign.CENTER)
                            }
                            // Closing only hides the browser. fileListJob keeps running, and its
                            // result can still update fileRows.
                            event { click { ctx.showFileBrowser = false } }
                            icon("close", ctx.th.labelSecondary, 16f)
                        }
                    }
                    View { attr { height(Sk.HAIRLINE); backgroundColor(ctx.th.borderL2) } }
                    Scroller {
                        attr { flex(1f) }
                        View {
                            attr { flexDirection(FlexDirection.COLUMN) }
                            // Up row (when not at root).
                            vif({ ctx.fileListDir.isNotEmpty() }) {
                                View {
                                    attr {
                                        padding(12f, 16f, 12f, 16f)
                                        flexDirection(FlexDirection.ROW)
                                        alignItems(FlexAlign.CENTER)
                                    }
                                    // Goes up one level. "src/ui" becomes "src", and "src" becomes
                                    // "" (the root), because substringBeforeLast returns the given
                                    // default when no '/' is found.
                                    event { click { ctx.loadFileList(ctx.fileListDir.substringBeforeLast('/', "")) } }
                                    icon("arrow_back", ctx.th.brand, 15f)
                                    Text {
                                        attr {
                                            text("返回上一级")
                                            fontSize(14f)
                                            color(ctx.th.brand)
                                            margin(left = 6f)
                                        }
                                    }
                                }
                            }
                            // The loading text is drawn above the row list. The row list itself is
                            // not hidden, so old rows stay visible below it.
                            vif({ ctx.fileListLoading }) {
                                Text {
                                    attr {
                                        text("读取中…")
                                        fontSize(Sk.FONT_SECONDARY)
                                        color(ctx.th.labelTertiary)
                                        margin(20f, 16f)
                                    }
                                }
                            }
                            // The error string is shown as received.
                            vif({ !ctx.fileListLoading && ctx.fileListError.isNotEmpty() }) {
                                View {
                                    attr {
                                        padding(20f, 16f, right = 16f)
                                        flexDirection(FlexDirection.COLUMN)
                                    }
                                    Text {
                                        attr {
                                            text(ctx.fileListError)
                                            fontSize(Sk.FONT_SECONDARY)
                                            lineHeight(Sk.FONT_SECONDARY_LINE)
                                            color(ctx.th.labelTertiary)
                                        }
                                    }
                                    // Retry in place by reloading the same directory.
                                    View {
                                        attr { flexDirection(FlexDirection.ROW); margin(10f) }
                                        View {
                                            attr {
                                                padding(6f, 12f, 6f, 12f)
                                                borderRadius(10f)
                                                backgroundColor(ctx.th.brandSoft)
                                                justifyContent(FlexJustifyContent.CENTER)
                                                alignItems(FlexAlign.CENTER)
                                            }
                                            // Retry calls loadFileList with the current directory,
                                            // which starts a new request and cancels any older
                                            // one.
                                            event { click { ctx.loadFileList(ctx.fileListDir) } }
                                            Text {
                                                attr {
                                                    text("点这里重试")
                                                    fontSize(Sk.FONT_SECONDARY)
                                                    fontWeightBold()
                                                    color(ctx.th.brand)
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // Truncation visibility: a workspace with more than
                            // MAX_FILE_ROWS entries is shown with an explicit "N
                            // more" line.
                            vif({ ctx.fileListTruncated > 0 }) {
                                Text {
                                    attr {
                                        // The count comes from fileListTruncated, which
                                        // loadFileList sets after capping the rows.
                                        text("还有 ${ctx.fileListTruncated} 项未显示（列表过长）")
                                        fontSize(Sk.FONT_CAPTION)
                                        color(ctx.th.labelCaption)
                                        margin(4f, 16f, 4f)
                                    }
                                }
                            }
                            // The empty notice appears only when loading has finished without an
                            // error and the row list is empty.
                            vif({
                                !ctx.fileListLoading && ctx.fileListError.isEmpty()
                                    && ctx.fileRows.isEmpty()
                            }) {
                                Text {
                                    attr {
                                        text("这个会话的工作区还没有文件")
                                        fontSize(Sk.FONT_SECONDARY)
                                        color(ctx.th.labelTertiary)
                                        margin(20f, 16f)
                                    }
                                }
                            }
                            // Each row's closure captures its own FileRow, so a gesture carries
                            // the session and cwd that were current when the row was built.
                            vforIndex({ ctx.fileRows }) { row: FileRow, _, _ ->
                                View {
                                    attr { flexDirection(FlexDirection.COLUMN) }
                                    View {
                                        attr {
                                            padding(13f, 16f, 13f, 16f)
                                            flexDirection(FlexDirection.ROW)
                                            alignItems(FlexAlign.CENTER)
                                        }
                                        event {
                                            click { ctx.onFileRowTap(row) }
                                            // Action menu for files; dirs have none.
                                            if (!row.isDir) {
                                                // Long press is registered only for file rows, so
                                                // directories get no action menu.
                                                longPress { ctx.onFileRowLongPress(row) }
                                            }
                                        }
                                        // Type tile: folder, or the file type's icon and colours.
                                        val ft = if (row.isDir) null else FileTypes.of(row.name)
                                        View {
                                            attr {
                                                width(34f)
                                                height(34f)
                                                borderRadius(8f)
                                                backgroundColor(if (ft == null) ctx.th.brandSoft else tileBg(ft))
                                                justifyContent(FlexJustifyContent.CENTER)
                                                alignItems(FlexAlign.CENTER)
                                            }
                                            if (ft == null) {
                                                icon("folder", ctx.th.brand, 18f)
                                            } else {
                                                icon(ft.icon, tileFg(ft), 18f)
                                            }
                                        }
                                        Text {
                                            attr {
                                                text(row.name)
                                                fontSize(Sk.FONT_BODY)
                                                color(ctx.th.labelPrimary)
                                                flex(1f)
                                                margin(left = 12f)
                                                lines(1)
                                                textOverFlowTail()
                                            }
                                        }
                                        Text {
                                            attr {
                                                // The size column shows the row's sizeLabel.
                                                text(row.sizeLabel)
                                                fontSize(Sk.FONT_CAPTION)
                                                color(ctx.th.labelTertiary)
                                            }
                                        }
                                    }
                                    View { attr { height(Sk.HAIRLINE); backgroundColor(ctx.th.borderL2) } }
                                }
                            }
                        }
                    }
                }
            }
        }
}

// ============================================================================
// File preview overlay
// ============================================================================

/**
 * Starts a new preview request: bumps the request counter and cancels the
 * previous preview's token and job.
 */
private fun MainPage.beginPreview(): Long {
    // Each preview opener keeps the returned number. A resolved state is published only if
    // previewRequest still equals it, so any later call to this method makes older results stale.
    previewRequest += 1
    val request = previewRequest
    // Cancels the previous remote preview's token, which openFilePreview checks after its loader
    // returns.
    previewToken?.cancel()
    previewToken = null
    // The previous job is cancelled but left in the field. The caller either assigns a new job or,
    // in closeFilePreview, sets it to null.
    previewJob?.cancel()
    return request
}

/** Preview a file that is already on the device; no fetch token is needed. */
fun MainPage.openLocalPreview(localPath: String, name: String) {
    val request = beginPreview()
    // The loading state is set right away so the overlay opens before the local read finishes.
    previewState = FilePreviewState(name, localPath, previewKindOf(name), loading = true)
    val page = this
    previewJob = lifecycleScope.launch {
        val resolved = try {
            // The local read runs on skIoDispatcher. The result is then handed to the UI thread by
            // postToUi.
            withContext(skIoDispatcher) { previewLocal(localPath, name) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            println("[SK] local preview failed: ${e::class.simpleName}")
            // A failure becomes an error state with the same name, path and kind as the loading
            // state, so the overlay switches to showing the message.
            FilePreviewState(
                name = name,
                path = localPath,
                kind = previewKindOf(name),
                loading = false,
                error = "预览失败：${e.message ?: "未知错误"}",
            )
        }
        page.postToUi {
            // The state is written only if no newer preview or close happened in the meantime.
            if (request == page.previewRequest) page.previewState = resolved
        }
    }
}

/** Preview an attachment of a session; the attachment's id stands in as the
 *  path of the preview state. */
fun MainPage.openAttachmentPreview(sessionId: String, att: Attachment) {
    val request = beginPreview()
    // The attachment id is stored as the path. openFilePreview compares paths when it decides
    // whether to skip reopening, so this value takes part in that comparison.
    previewState = FilePreviewState(
        name = att.name,
        path = att.id,
        kind = previewKindOf(att.name),
        loading = true,
    )
    val page = this
    previewJob = lifecycleScope.launch {
        val resolved = try {
            // loadAttachmentPreview is called directly in the lifecycle scope, with no switch to
            // skIoDispatcher here.
            loadAttachmentPreview(sessionId, att)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            println("[SK] attachment preview failed: ${e::class.simpleName}")
            FilePreviewState(
                name = att.name,
                path = att.id,
                kind = previewKindOf(att.name),
                loading = false,
                error = "预览失败：${e.message ?: "未知错误"}",
            )
        }
        page.postToUi {
            if (request == page.previewRequest) page.previewState = resolved
        }
    }
}

fun MainPage.closeFilePreview() {
    // beginPreview bumps previewRequest and cancels the token and job, so any result still in
    // flight fails its request check.
    beginPreview()
    println("[SK] preview closed")
    previewJob = null
    // A null state makes renderFilePreview draw nothing.
    previewState = null
}

/**
 * Open the preview overlay for a remote workspace file.
 *
 * [fallbackText] is handed to the loader together with the path. A preview of
 * the same path that is still loading or loaded without error is not reopened.
 */
fun MainPage.openFilePreview(path: String, fallbackText: String? = null) {
    val sid = BrasaVex.currentSession.value
    // With no session, the message goes to attachError and the current preview is left untouched.
    if (sid == null) { attachError = "还没打开会话，稍后再试"; return }
    val current = previewState
    // Opening the same path again is skipped while it is loading or was loaded without error. A
    // preview of that path that failed is loaded again.
    if (current != null && current.path == path && (current.loading || current.error.isEmpty())) return
    val request = beginPreview()
    // A fresh Job is created as a token for this request. It is passed to the loader, cancelled by
    // the next beginPreview call, and checked once the loader returns.
    val token = kotlinx.coroutines.Job()
    previewToken = token
    // If the path ends in '/', the last segment is empty, so the whole path is used as the name.
    // For example, "dir/" gives "dir/".
    val name = path.substringAfterLast('/').ifEmpty { path }
    // The kind is taken from the last segment alone, even when that segment is empty.
    val kind = previewKindOf(path.substringAfterLast('/'))
    previewState = FilePreviewState(
        name = name,
        path = path,
        kind = kind,
        loading = true,
    )
    val page = this
    previewJob = lifecycleScope.launch {
        val resolved = try {
            val loaded = loadFilePreview(sid, path, fallbackText, token)
            // The token may have been cancelled while the preview was loading.
            if (!token.isActive) {
                // A cancelled token is turned into a CancellationException. It is rethrown below,
                // so the coroutine ends without posting a state.
                throw CancellationException("预览已取消")
            }
            // Log only the kind and flags, never paths or text.
            println("[SK] preview loaded kind=${loaded.kind} hasLocal=${loaded.localPath.isNotEmpty()} hasError=${loaded.error.isNotEmpty()}")
            loaded
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            println("[SK] preview failed: ${e::class.simpleName}")
            // The failure state takes its name from the last segment without the empty-name
            // fallback, and its kind from the full path.
            FilePreviewState(
                name = path.substringAfterLast('/'),
                path = path,
                kind = previewKindOf(path),
                loading = false,
                error = "预览失败：${e.message ?: "未知错误"}",
            )
        }
        page.postToUi {
            // The state is published only if this is still the newest preview request.
            if (request == page.previewRequest) page.previewState = resolved
        }
    }
}

/**
 * The preview overlay: title strip and a scrolling body with loading, error,
 * image, table and text views.
 */
fun MainPage.renderFilePreview(): ViewContainer<*, *>.() -> Unit {
    val ctx = this
    return {
        // previewState is read once each time the lambda runs. The vif conditions below test this
        // captured value s.
        val s = ctx.previewState
        if (s != null) {
            // Absolutely positioned over the page.
            View {
                attr {
                    absolutePosition(0f, 0f, 0f, 0f)
                    flexDirection(FlexDirection.COLUMN)
                    backgroundColor(ctx.th.bgLayer1)
                }
                // Title strip — name and status, "open with" for local files, close.
                View {
                    attr {
                        padding(14f, 16f, 10f, 8f)
                        flexDirection(FlexDirection.ROW)
                        alignItems(FlexAlign.CENTER)
                    }
                    View {
                        attr { flexDirection(FlexDirection.COLUMN); flex(1f) }
                        Text {
                            attr {
                                text(s.name)
                                fontSize(16f)
                                fontWeightBold()
                                color(ctx.th.labelPrimary)
                                lines(1)
                                textOverFlowTail()
                            }
                        }
                        Text {
                            attr {
                                // The status line is chosen in order: loading, then error, then
                                // note, then the bare extension label.
                                text(
                                    if (s.loading) "${s.extLabel} · 加载中…"
                                    else if (s.error.isNotEmpty()) "${s.extLabel} · 无法预览"
                                    else if (s.note.isNotEmpty()) "${s.extLabel} · ${s.note}"
                                    else s.extLabel
                                )
                                fontSize(Sk.FONT_CAPTION)
                                color(ctx.th.labelTertiary)
                            }
                        }
                    }
                    // The "open with" action appears only when the state has a local file path.
                    vif({ s.localPath.isNotEmpty() }) {
                        View {
                            attr { padding(8f, 6f, 8f, 6f) }
                            // Launches openPreviewOnIo with the state s captured when the overlay
                            // was built.
                            event { click { ctx.lifecycleScope.launch { openPreviewOnIo(s) } } }
                            Text { attr { text("打开方式"); fontSize(Sk.FONT_SECONDARY); color(ctx.th.brand) } }
                        }
                    }
                    View {
                        attr {
                            width(40f)
                            height(40f)
                            justifyContent(FlexJustifyContent.CENTER)
                            alignItems(FlexAlign.CENTER)
                        }
                        event { click { ctx.closeFilePreview() } }
                        icon("close", ctx.th.labelSecondary, 16f)
                    }
                }
                View { attr { height(Sk.HAIRLINE); backgroundColor(ctx.th.borderL2) } }
                Scroller {
                    attr { flex(1f) }
                    View {
                        attr { flexDirection(FlexDirection.COLUMN); padding(12f, 16f, 24f, 16f) }
                        vif({ s.loading }) {
                            Text {
                                attr {
                                    text("加载中…")
                                    fontSize(Sk.FONT_SECONDARY)
                                    color(ctx.th.labelTertiary)
                                    margin(20f)
                                }
                            }
                        }
                        vif({ !s.loading && s.error.isNotEmpty() }) {
                            Text {
                                attr {
                                    text(s.error)
                                    fontSize(Sk.FONT_SECONDARY)
                                    color(ctx.th.labelSecondary)
                                    margin(20f)
                                }
                            }
                        }
                        vif({ !s.loading && s.isImageLike }) {
                            View {
                                attr {
                                    flexDirection(FlexDirection.COLUMN)
                                }
                                // One Image is drawn for each entry in s.pages, loaded as a file
                                // URI. Each image is the row width minus 8 wide and 62 percent of
                                // the page view height tall.
                                for (page in s.pages) {
                                    Image {
                                        attr {
                                            src(ImageUri.file(page))
                                            resizeContain()
                                            width(ctx.rowWidth() - 8f)
                                            height(ctx.pagerData.pageViewHeight * 0.62f)
                                            borderRadius(6f)
                                            backgroundColor(ctx.th.bgLayer2)
                                            margin(bottom = 10f)
                                        }
                                    }
                                }
                            }
                        }
                        vif({ !s.loading && s.table != null }) {
                            View {
                                attr { flexDirection(FlexDirection.COLUMN) }
                                // The vif condition above requires a non-null s.table before this
                                // body is built.
                                val t = s.table!!
                                skTable(t, ctx.rowWidth() - 8f, ctx.th, 0f)
                            }
                        }
                        vif({ !s.loading && s.text.isNotEmpty() }) {
                            View {
                                attr { flexDirection(FlexDirection.COLUMN) }
                                if (s.kind == PreviewKind.Markdown) {
                                    // Markdown text is parsed into blocks and each block is
                                    // rendered in order. mdBlock receives whether the block is the
                                    // first one and whether the previous block is a list item.
                                    val blocks = parseMarkdown(s.text)
                                    blocks.forEachIndexed { i, b ->
                                        ctx.mdBlock(b, i == 0,
                                            (blocks.getOrNull(i - 1) is MdBlock.ListItem),
                                            MdCodeState("file#${s.hashCode()}#$i")).invoke(this)
                                    }
                                } else {
                                    // Any non-Markdown text kind is shown as one monospace text
                                    // block.
                                    Text {
                                        attr {
                                            text(s.text)
                                            fontFamily("monospace")
                                            fontSize(Sk.FONT_CODE)
                                            lineHeight(Sk.FONT_CODE_LINE)
                                            color(ctx.th.labelPrimary)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Empty-document notice — a sibling of the Scroller, not a child.
                vif({
                    // The empty-file notice shows only when loading has finished and there is no
                    // error, no text, no image pages and no table.
                    !s.loading && s.text.isEmpty() && !s.isImageLike
                        && s.table == null && s.error.isEmpty()
                }) {
                    Text {
                        attr {
                            text("（文件是空的）")
                            fontSize(Sk.FONT_SECONDARY)
                            color(ctx.th.labelTertiary)
                            margin(20f, 16f)
                        }
                    }
                }
            }
        }
        }
}
