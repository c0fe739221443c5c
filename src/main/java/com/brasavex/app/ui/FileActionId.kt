/*
 * Shared string ids that the file action menu emits and runFileAction matches on.
 */
package com.brasavex.app.ui

/**
 * 文件相关动作菜单 [SheetItem.id] 的取值，路由（[runFileAction]）与构造（菜单条目）两端共用。
 */
object FileActionId {
    /**
     * 应用内预览（仅预览器支持的格式出现该条目）
     */
    const val LOCAL = "local"

    /**
     * 交给系统应用打开
     */
    const val OTHER = "other"
    const val SHARE = "share"
    const val COPY = "copy"
}
