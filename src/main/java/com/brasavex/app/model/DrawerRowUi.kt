/*
 * DrawerGrouping.build emits these in display order; a Group key is a workspace id or a reserved
 * key, matched against the folded set.
 */
package com.brasavex.app.model

/** 侧栏的显示行：分组标题 / 会话行 / 空提示。 */
sealed interface DrawerRowUi {
    data class Group(
        val key: String,
        val title: String,
        val path: String,
        val count: Int,
        val folded: Boolean,
    ) : DrawerRowUi

    data class Session(val session: SessionModel) : DrawerRowUi

    data class Note(val text: String) : DrawerRowUi
}
