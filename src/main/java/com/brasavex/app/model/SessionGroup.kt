package com.brasavex.app.model

/**
 * 会话列表分组方式：按工作区 / 单列表。
 */
enum class SessionGroup(val label: String) {
    /**
     * of() matches enum names, so renaming a constant breaks lookup.
     */
    Workspace("按工作区"),
    Flat("单列表");

    companion object {
        /** 按枚举名查；未知或 null 时回落到 Workspace。 */
        fun of(name: String?): SessionGroup = entries.firstOrNull { it.name == name } ?: Workspace
    }
}
