/*
 * Builds bottom-sheet action menus with sheetUi.menu, then dispatches on the chosen SheetItem id
 * string to BrasaVex calls. Rename and note actions read the typed text from sheetUi.inputValue
 * inside the prompt callback. Delete, archive and fork go through a sheetUi.prompt confirmation
 * first, while workspace Up and Down act at once. Each menu reads BrasaVex state through .value
 * when it opens, so its callbacks act on that snapshot.
 */
package com.brasavex.app.ui

import com.brasavex.app.BrasaVex
import com.brasavex.app.i18n.Tr
import com.brasavex.app.model.FeedbackValue
import com.brasavex.app.model.SessionFeedbackCategory

// Action menus for sessions, workspaces, messages and the context usage.

fun MainPage.openSessionMenu(sessionId: String, title: String) {
    sheetUi.menu(
        title.ifBlank { "新会话" }, "会话动作",
        listOf(
            SheetItem("rename", "改名"),
            SheetItem("fork", "分支一条新会话", "从已完成的轮次前缀 fork"),
            SheetItem("archive", "归档", "单向：协议没有取消归档"),
            SheetItem("delete", "删除会话", "永久删除历史，不可恢复", danger = true),
        ),
    ) { id ->
        when (id) {
            "rename" -> sheetUi.prompt("改名", "会话标题", "新的标题", title, "保存", false) { BrasaVex.renameSession(sessionId, sheetUi.inputValue) }
            "fork" -> sheetUi.prompt("分支会话", "从这条会话已完成的轮次前缀分叉出一条新会话，并切过去", "", "", "分支", false, false) { BrasaVex.forkSession(sessionId) }
            "archive" -> sheetUi.prompt("归档会话", "归档后它会从工作区分组里摘出去，进「已归档」组（默认收起）。**协议里没有取消归档**——服务端只有单向接口。", "", "", "归档", false, false) { BrasaVex.archiveSession(sessionId) }
            "delete" -> sheetUi.prompt("删除会话", "永久删除这条会话的持久历史，不可恢复。同 id 再发消息会是全新空白会话。", "", "", "删除", true, false) { BrasaVex.deleteSession(sessionId) }
        }
    }
}

fun MainPage.openWorkspaceMenu(workspaceId: String, title: String, canMove: Boolean) {
    val items = BrasaVex.workspaces.value.items
    // If the workspace is missing, idx is -1, so prevId and nextId are both null and only rename
    // and delete are offered; the idx >= 0 check stops getOrNull(0) from giving the first item as
    // "next".
    val idx = items.indexOfFirst { it.workspaceId == workspaceId }
    val prevId = items.getOrNull(idx - 1)?.workspaceId.takeIf { idx > 0 }
    // For B in [A,B,C,D], idx is 1, prevId is A and nextId is C. Down then passes D (idx + 2),
    // giving [A,C,B,D]. These positions come from the list captured when the menu opened.
    val nextId = items.getOrNull(idx + 1)?.workspaceId.takeIf { idx >= 0 && idx < items.size - 1 }
    sheetUi.menu(
        title.ifBlank { Tr.t("ws.menuTitleFallback") }, Tr.t("ws.menuSubtitle"),
        buildList {
            add(SheetItem("rename", Tr.t("common.rename")))
            // Up and Down need both canMove and a neighbour on that side, so the first item has no
            // Up and the last has no Down.
            if (canMove && prevId != null) add(SheetItem("up", Tr.t("common.moveUp")))
            if (canMove && nextId != null) add(SheetItem("down", Tr.t("common.moveDown")))
            add(SheetItem("delete", Tr.t("ws.delete"), Tr.t("ws.deleteNote"), danger = true))
        },
    ) { id ->
        when (id) {
            "rename" -> sheetUi.prompt(Tr.t("ws.renameTitle"), Tr.t("ws.renameNote"), Tr.t("common.newName"), title, Tr.t("common.save"), false) {
                BrasaVex.renameWorkspace(workspaceId, sheetUi.inputValue)
            }
            "up" -> BrasaVex.moveWorkspace(workspaceId, prevId)
            // Down goes before the workspace after the next one; past the end the id is null and
            // the workspace goes last.
            "down" -> BrasaVex.moveWorkspace(workspaceId, items.getOrNull(idx + 2)?.workspaceId)
            "delete" -> sheetUi.prompt(Tr.t("ws.delete"), Tr.t("ws.deleteConfirmNote"), "", "", Tr.t("common.delete"), true, false) {
                BrasaVex.deleteWorkspace(workspaceId)
            }
        }
    }
}

fun MainPage.openMessageMenu(sid: String, messageId: String) {
    // The existing rating is read once here, and the up/down toggle below compares against this
    // snapshot.
    val current = BrasaVex.storeFeedbackOf(sid, messageId)
    sheetUi.menu(
        "这条回复", if (current != null) "当前：${current.rating}（v${current.version}）" else "还没反馈过",
        listOf(
            SheetItem("up", "有帮助"),
            SheetItem("down", "没帮助"),
            SheetItem("note", "记录会话备注", "写到会话级备注里（log-only）"),
        ),
    ) { id ->
        when (id) {
            "up", "down" -> {
                // The choice is compared through its wire string against the stored rating string,
                // so a repeat tap clears and any other tap replaces.
                val mine = if (id == "up") FeedbackValue.Up else FeedbackValue.Down
                // Tapping the already chosen rating clears it.
                if (current?.rating == mine.wire) BrasaVex.clearFeedback(sid, messageId)
                else BrasaVex.putFeedback(sid, messageId, mine)
            }
            "note" -> sheetUi.prompt("会话备注", "七类之一 + 一句说明（服务端只追加日志，不改会话内容）", "例如：这一轮工具调用太慢", "", "记录", false) {
                // The note is sent with the Other category, so only the typed text varies.
                BrasaVex.recordSessionFeedback(sid, sheetUi.inputValue, SessionFeedbackCategory.Other)
            }
        }
    }
}

fun MainPage.openSessionSettingsMenu() {
    // No menu opens when there is no current session or its id is empty.
    val sid = BrasaVex.currentSession.value?.takeIf { it.isNotEmpty() } ?: return
    val ms = BrasaVex.models.value
    sheetUi.menu(
        "会话设置", if (ms.currentModel.isEmpty()) "模型：未知" else "模型：${ms.currentModel}（${ms.currentProvider}）",
        listOf(
            SheetItem("model", "思考强度", "默认 / 低 / 中 / 高"),
            SheetItem("preset", "切换 Preset", "只对空白会话有效"),
            SheetItem("note", "记录会话备注"),
        ),
    ) { id ->
        when (id) {
            "model" -> openEffortPicker()
            "preset" -> openPresetPicker()
            "note" -> sheetUi.prompt("会话备注", "服务端只追加日志", "一句话说明", "", "记录", false) {
                // sid was captured when the menu opened, so the note goes to that session even if
                // the user has switched since.
                BrasaVex.recordSessionFeedback(sid, sheetUi.inputValue, SessionFeedbackCategory.Other)
            }
        }
    }
}

/** Shows how much of the context window is used, split into system prompt, tools and messages. */
fun MainPage.openContextSheet() {
    val c = BrasaVex.context.value
    // usedTokens uses float division, so 12345 shows as "12.345K". windowTokens uses integer
    // division, so 200000 shows as "200K". Zero or negative values show as a dash.
    val used = if (c.usedTokens > 0) "${c.usedTokens / 1000f}K" else "—"
    val win = if (c.windowTokens > 0) "${c.windowTokens / 1000}K" else "—"
    // The callback is empty, so the rows only display the token split and tapping one does
    // nothing.
    sheetUi.menu(
        "上下文已用 ${c.percent}%", "~$used / $win（分项来自 token-meter 投影，仅本会话的模型请求）",
        listOf(
            SheetItem("s", "系统提示词", "~${c.systemTokens}"),
            SheetItem("t", "工具", "~${c.toolsTokens}"),
            SheetItem("m", "对话消息", "~${c.messageTokens}"),
        ),
    ) { }
}
