package com.brasavex.app.model

/**
 * 同组内会话排序方式：最近更新 / 手动排序。
 */
enum class SessionOrder(val label: String) {
    /**
     * of() matches enum names, so renaming a constant breaks lookup.
     */
    Recent("最近更新"),
    Manual("手动排序");

    companion object {
        /** 按枚举名查；未知或 null 时回落到 Recent。 */
        fun of(name: String?): SessionOrder = entries.firstOrNull { it.name == name } ?: Recent
    }
}
