/*
 * Defines the three chat density levels with their labels and maps stored names back to a level.
 */
package com.brasavex.app.model

/**
 * 聊天信息密度：三档 —— 简洁 / 标准 / 详细。
 */
enum class ChatDisplay(val label: String) {
    Compact("简洁"),
    Standard("标准"),
    Verbose("详细");

    companion object {
        /**
         * A null or unknown name falls back to Standard.
         */
        fun of(name: String?): ChatDisplay = entries.firstOrNull { it.name == name } ?: DEFAULT
        val DEFAULT: ChatDisplay = Standard
        val SELECTABLE: List<ChatDisplay> =
            listOf(Compact, DEFAULT, Verbose)
    }
}
