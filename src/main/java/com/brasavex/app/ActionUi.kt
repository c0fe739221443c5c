/*
 * Only Done and Failed carry text to show; Idle and Busy carry none.
 */
package com.brasavex.app

/** 会话/工作区管理动作的界面状态：空闲、处理中、完成（提示文案）、失败（错误文案）。 */
sealed interface ActionUi {
    data object Idle : ActionUi
    data object Busy : ActionUi
    data class Done(val message: String) : ActionUi
    data class Failed(val message: String) : ActionUi
}
