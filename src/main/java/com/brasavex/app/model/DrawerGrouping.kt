/*
 * Builds the ordered sidebar rows from sessions and workspace state. Archived sessions are split
 * off first. In Flat mode the rest are listed with no headers; otherwise each workspace emits a
 * header and its members, and leftovers go under the unfiled header. The archived header comes
 * last in both modes. A folded group still emits its header and count, but none of its session
 * rows.
 */
package com.brasavex.app.model

import com.brasavex.app.i18n.Tr

/**
 * 侧栏分组算法。
 *
 * - 归档（workspaces.archived）恒收进「已归档」底组，不混入其它分组。
 * - 「工作区」= workspaces.items；会话按 WorkspaceInfo.sessionIds 归组，每个会话只归入第一个包含它的工作区。
 * - 「未归组」= 未被任何 workspace 索引也未归档的活跃对话（兜底，不丢不重）。
 */
object DrawerGrouping {

    /**
     * Both keys share the folded set with workspace ids, so these groups fold the same way as
     * workspaces.
     */
    const val ARCHIVED = "__archived__"
    const val UNFILED = "__unfiled__"

    /** 默认折叠：已归档收起。 */
    fun defaultFolded(): Set<String> = setOf(ARCHIVED)

    fun build(
        sessions: List<SessionModel>,
        workspaces: WorkspaceState,
        group: SessionGroup,
        order: SessionOrder,
        folded: Set<String>,
    ): List<DrawerRowUi> {
        val archivedIds = workspaces.archived
        val active = sessions.filterNot { it.sessionId in archivedIds }
        val archivedSess = sessions.filter { it.sessionId in archivedIds }
        val rows = ArrayList<DrawerRowUi>(sessions.size + workspaces.items.size + 2)

        // Recent puts the newest updatedAt first; any other order keeps the list as given.
        fun sort(list: List<SessionModel>): List<SessionModel> =
            if (order == SessionOrder.Recent) list.sortedByDescending { it.updatedAt } else list

        if (group == SessionGroup.Flat) {
            sort(active).forEach { rows.add(DrawerRowUi.Session(it)) }
        } else {
            val byId = active.associateBy { it.sessionId }
            val claimed = HashSet<String>()
            for (ws in workspaces.items) {
                // Ids with no active session are dropped before claiming, and claimed.add rejects
                // repeats. With A = [s1, s2] and B = [s2, s3], B shows only s3 with count 1.
                val members = ws.sessionIds.mapNotNull { id -> byId[id]?.takeIf { claimed.add(id) } }
                val isFolded = ws.workspaceId in folded
                // title 为空时退化到 path 的最后一段。
                val title = ws.title.ifBlank { ws.path.substringAfterLast('/') }
                rows.add(DrawerRowUi.Group(ws.workspaceId, title, ws.path, members.size, isFolded))
                when {
                    // A folded empty workspace shows just its header.
                    members.isEmpty() && !isFolded -> rows.add(DrawerRowUi.Note(Tr.t("drawer.wsEmpty")))
                    !isFolded -> sort(members).forEach { rows.add(DrawerRowUi.Session(it)) }
                }
            }
            val unfiled = active.filter { it.sessionId !in claimed }
            if (unfiled.isNotEmpty()) {
                val isFolded = UNFILED in folded
                rows.add(DrawerRowUi.Group(UNFILED, Tr.t("drawer.ungrouped"), "", unfiled.size, isFolded))
                if (!isFolded) sort(unfiled).forEach { rows.add(DrawerRowUi.Session(it)) }
            }
        }

        if (archivedSess.isNotEmpty()) {
            val isFolded = ARCHIVED in folded
            rows.add(DrawerRowUi.Group(ARCHIVED, Tr.t("drawer.archived"), "", archivedSess.size, isFolded))
            if (!isFolded) sort(archivedSess).forEach { rows.add(DrawerRowUi.Session(it)) }
        }
        return rows
    }
}
