/*
 * Pairs each feedback category with the string sent over the wire and a display label; of() maps a
 * wire string back to its entry, returning null for unknown or null input.
 */
package com.brasavex.app.model

/**
 * 会话反馈分类。
 * wire 为传输用的枚举值；label 为显示文字。
 */
enum class SessionFeedbackCategory(val wire: String, val label: String) {
    TaskResult("task-result", "任务结果"),
    InstructionFollowing("instruction-following", "指令遵循"),
    ProductInteraction("product-interaction", "产品交互"),
    ServiceStability("service-stability", "服务稳定性"),
    ResourceCost("resource-cost", "资源消耗"),
    /**
     * The wire value also carries "permission", so incoming values must match this full string to
     * resolve here.
     */
    SecurityPrivacy("security-privacy-permission", "安全隐私权限"),
    Other("other", "其他");

    companion object {
        /** 按 wire 枚举值查分类；未知 wire 返回 null。 */
        fun of(wire: String?): SessionFeedbackCategory? = entries.firstOrNull { it.wire == wire }
    }
}
