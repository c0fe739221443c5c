package com.brasavex.app.ui

import com.brasavex.app.model.ChatDisplay

// ======================= 工具调用 / 注入 交互 =======================

/** 展开/收起工具卡片 */
internal fun MainPage.toggleTool(callId: String) {
    // Each toggle assigns a new set instead of mutating the old one.
    expandedTools = if (expandedTools.contains(callId)) expandedTools - callId else expandedTools + callId
}

/** 收起/展开工具卡片（collapsed 集合含该 id 即收起） */
internal fun MainPage.toggleToolCollapse(callId: String) {
    collapsedTools = if (collapsedTools.contains(callId)) collapsedTools - callId else collapsedTools + callId
}

/** Verbose 模式下 live 过程中的卡片切换收起状态，否则切换展开状态。 */
internal fun MainPage.toggleToolCard(callId: String, live: Boolean) {
    // Verbose tracks collapsed ids for cards of a live process, every other card tracks expanded
    // ids; the set the card does not use is left unchanged.
    if (chatDisplay == ChatDisplay.Verbose && live) toggleToolCollapse(callId) else toggleTool(callId)
}

/** 展开/折叠过程块。 */
internal fun MainPage.toggleProcess(leaderId: String) {
    expandedProcess =
        if (expandedProcess.contains(leaderId)) expandedProcess - leaderId
        else expandedProcess + leaderId
}

/** 展开/收起注入块 */
internal fun MainPage.toggleInject(id: String) {
    expandedInject = if (expandedInject.contains(id)) expandedInject - id else expandedInject + id
}
