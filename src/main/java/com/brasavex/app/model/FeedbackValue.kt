package com.brasavex.app.model

/** 反馈评分：wire 为发给服务端的值，label 为显示文本。 */
enum class FeedbackValue(val wire: String, val label: String) {
    /**
     * Wire strings must match the server's ratings exactly, since of compares them as is.
     */
    Up("positive", "有帮助"),
    Down("negative", "没帮助");

    companion object {
        /** 由 wire 值解析；未知/空 → null。 */
        fun of(wire: String?): FeedbackValue? = entries.firstOrNull { it.wire == wire }
    }
}
