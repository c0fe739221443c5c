/*
 * Turns a workspace file path into user actions: a tap runs the primary action, a long press shows
 * the action menu, and both end in runFileAction. Preview opens directly and copy puts the path on
 * the clipboard. Open-with and share first download a local copy, call the platform on the IO
 * dispatcher and report back through showFileHint on the UI thread. Whether in-app preview is
 * offered depends on previewKindOf for the file name.
 */
package com.brasavex.app.ui

import com.brasavex.app.BrasaVex
import com.brasavex.app.downloadWorkspaceFile
import com.brasavex.app.model.ToolCall
import com.brasavex.app.model.ToolModel
import com.brasavex.app.platform.FilePreviewPlatform
import com.brasavex.app.platform.InputBridge
import com.brasavex.app.sync.skIoDispatcher
import com.tencent.kuikly.core.coroutines.launch
import com.tencent.kuikly.core.timer.setTimeout
import kotlinx.coroutines.withContext

// ============ 文件打开 / 分享 —— 编排 [FilePreviewPlatform] ============
//
// 交给系统应用 / 分享前先下载本地副本，平台调用走 [skIoDispatcher]，结果回 UI 线程提示。

/**
 * 文件名（取 '/' 后一段）。
 */
fun fileNameOf(path: String): String {
    val i = path.lastIndexOf('/')
    val r = if (i >= 0) path.substring(i + 1) else path
    // A path ending in '/' leaves an empty last segment, so the whole path is returned; "a/b.txt"
    // gives "b.txt".
    return if (r.isEmpty()) path else r
}

/**
 * 主要动作由预览器实际支持的格式决定：不支持直接"系统打开"。
 */
fun primaryFileAction(name: String): String = when (previewKindOf(name)) {
    PreviewKind.Unsupported -> FileActionId.OTHER
    else -> FileActionId.LOCAL
}

/**
 * 文件操作面板的条目；预览器不支持的格式不出应用内预览一项。
 */
fun fileActionItems(name: String): List<SheetItem> {
    val items: MutableList<SheetItem> = ArrayList(4)
    // Menu order is fixed: preview when supported, then open with, share and copy.
    if (previewKindOf(name) != PreviewKind.Unsupported) {
        items.add(
            SheetItem(
                id = FileActionId.LOCAL,
                label = "",
                sub = "",
            )
        )
    }
    items.add(
        SheetItem(
            id = FileActionId.OTHER,
            label = "用其他应用打开",
            sub = "交给 WPS 等系统应用",
        )
    )
    items.add(
        SheetItem(
            id = FileActionId.SHARE,
            label = "",
            sub = "",
        )
    )
    items.add(
        SheetItem(
            id = FileActionId.COPY,
            label = ""
        )
    )
    return items
}

/**
 * 消息里轻点路径：直接走主动作（应用内预览 / 系统应用打开），不先弹面板。
 */
fun MainPage.tapWorkspaceFile(path: String, fallbackText: String? = null) {
    if (path.isEmpty()) return
    // Only the file name decides the action, so a supported format opens the in-app preview.
    runFileAction(primaryFileAction(fileNameOf(path)), path, fallbackText)
}

/**
 * 消息里长按路径：弹文件操作面板。fallbackText 仅传给应用内预览。
 */
fun MainPage.openWorkspaceFileMenu(path: String, fallbackText: String? = null) {
    if (path.isEmpty()) return
    val fileName = fileNameOf(path)
    sheetUi.menu(
        title = fileName,
        subtitle = "",
        entries = fileActionItems(fileName),
    ) { id -> runFileAction(id, path, fallbackText) }
}

/**
 * 工具行的"涉及文件"：首张 Diff 卡的路径非空白时取它，否则沿用工具的 path 字段。
 */
fun toolFilePath(tool: ToolCall): String = ToolModel.diffCardsOf(tool).firstOrNull()?.path?.takeIf { it.isNotBlank() }
    ?: ToolModel.pathOf(tool)
    ?: ""

/**
 * 工具卡：按工具涉及的文件弹文件操作面板。
 */
fun MainPage.openToolFileMenu(tool: ToolCall) {
    val path = toolFilePath(tool)
    if (path.isEmpty()) return
    openWorkspaceFileMenu(path)
}

/**
 * 把工具行摘要拆成"谓语 / 文件名"两段；摘要不以文件路径结尾时文件名一段为空。
 */
fun splitToolSummary(summary: String, filePath: String): Pair<String, String> {
    // Example: summary "Edit src/a.kt" with path "src/a.kt" gives "Edit" and "src/a.kt"; an empty
    // path never splits.
    return if (filePath.isNotEmpty() && summary.endsWith(filePath)) {
        Pair(summary.dropLast(filePath.length).trimEnd(), filePath)
    } else {
        Pair(summary, "")
    }
}

/**
 * 执行文件动作。应用内预览直接打开；交给系统应用 / 分享需要本地副本，先下载再交给平台。
 * fallbackText 仅应用内预览用。
 */
fun MainPage.runFileAction(action: String, path: String, fallbackText: String? = null) {
    val name = fileNameOf(path)
    // An id matching none of the four branches does nothing.
    when (action) {
        FileActionId.LOCAL -> openFilePreview(path, fallbackText)
        FileActionId.SHARE -> handOffFile(path, name) { f -> FilePreviewPlatform.shareFile(f, mimeOf(name)) }
        FileActionId.OTHER -> handOffFile(path, name) { f -> FilePreviewPlatform.openWithSystem(f, mimeOf(name)) }
        FileActionId.COPY -> {
            InputBridge.copyText(path)
            showFileHint("")
        }
    }
}

/**
 * 下载到本地后交给平台做系统分发（打开 / 分享共用）：sid 判空 → 后台下载（异常当作下载失败）→ IO
 * 线程调用平台 API → 回 UI 线程提示结果。
 */
private fun MainPage.handOffFile(path: String, name: String, run: (String) -> Boolean) {
    // Downloads are per session, so nothing starts without a current session id.
    val sid = BrasaVex.currentSession.value
    if (sid.isNullOrEmpty()) {
        showFileHint("还没打开会话，稍后再试")
        return
    }
    showFileHint(name)
    val page = this
    lifecycleScope.launch {
        // A thrown exception is folded into the same null-path result as a reported download
        // failure, with its message as the error text.
        val (local, err) = try {
            BrasaVex.downloadWorkspaceFile(sid, path)
        } catch (e: Throwable) {
            null to (e.message ?: "")
        }
        if (local == null) {
            page.postToUi { page.showFileHint("没取到文件（$err") }
            return@launch
        }
        // The platform call runs off the UI thread, and any exception counts as not handled, so
        // the user sees the no-app hint rather than a crash.
        val ok = withContext(skIoDispatcher) {
            try {
                run(local)
            } catch (e: Throwable) {
                println("[SK] handoff failed: ${e::class.simpleName}")
                false
            }
        }
        // Results go through postToUi so the hint is set on the UI thread after the background
        // work.
        page.postToUi { page.showFileHint(if (ok) "已交给系统打开" else "手机里没有能打开它的应用") }
    }
}

/**
 * 设置页内文件提示；非空时 2.4 秒后若页面仍在且提示未被后来者替换则清空。
 */
fun MainPage.showFileHint(text: String) {
    fileHint = text
    if (text.isEmpty()) return
    // The delayed clear checks the text so a newer hint is not erased by an older timer, and
    // checks pageAlive so nothing is written after the page is gone.
    setTimeout(pagerId, 2400) {
        if (pageAlive && fileHint == text) fileHint = ""
    }
}
