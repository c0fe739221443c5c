package com.brasavex.app.ui

import com.brasavex.app.ActionUi
import com.brasavex.app.BrasaVex
import com.brasavex.app.i18n.Tr
import com.brasavex.app.model.DrawerGrouping
import com.brasavex.app.model.DrawerRowUi
import com.tencent.kuikly.core.base.PagerScope
import com.tencent.kuikly.core.base.ViewRef
import com.tencent.kuikly.core.reactive.collection.ObservableList
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.reactive.handler.observableList
import com.tencent.kuikly.core.views.InputView

/**
 * Drawer-local workspace state: the workspace pop, the create-workspace
 * dialog and the grouped drawer rows.
 */
class WorkspaceUi(private val scope: PagerScope) {
    companion object {
        /** Action owner tag for workspace actions. */
        const val OWNER = "workspace"
    }

    var popOpen by scope.observable(false)
    var dialogOpen by scope.observable(false)
    var nameRef: ViewRef<InputView>? = null      // dialog input — cleared after create or cancel

    // Workspace name typed in the dialog.
    var name by scope.observable("")
    var busy by scope.observable(false)
    var error by scope.observable("")
    // Message of the last successful create.
    var note by scope.observable("")

    // Group keys the user collapsed.
    var folded: ObservableList<String> by observableList()

    // Grouped drawer rows — diff-updated, never reassigned.
    var rows: ObservableList<DrawerRowUi> by observableList()

    private var drawerWasOpen = false
    private var sig = ""

    init {
        // Start with the default-collapsed groups.
        DrawerGrouping.defaultFolded().forEach { folded.add(it) }
    }

    fun toggleFold(key: String) {
        // Remove the key if present, otherwise add it, then replace the list contents in place.
        val next = folded.toList().toMutableList().apply { if (!remove(key)) add(key) }
        folded.clear()
        folded.addAll(next)
        sig = "" // force the next tick to rebuild
    }

    /** Open the dialog with an empty field and cleared feedback. */
    fun openDialog() {
        name = ""
        error = ""
        busy = false
        dialogOpen = true
    }

    /** Cancel — ignored while a create is running. */
    fun closeDialog() {
        if (busy) return
        dialogOpen = false
        nameRef?.view?.setText("")
    }

    fun submit() {
        if (busy) return
        val desc = name.trim()
        if (desc.isEmpty()) {
            error = Tr.t("ws.nameFirst")
            return
        }
        error = ""
        // The owner is claimed before the create starts, so tick attributes the Busy/Done/Failed
        // results to the workspace dialog.
        BrasaVex.claimActionOwner(OWNER)
        BrasaVex.createWorkspace(desc)
    }

    /** One drawer tick: react to the shared action state when this owner holds
     *  it, then rebuild the row list only when its inputs (sessions /
     *  workspaces / sort / folds / current session) change. */
    fun tick(now: Long, currentSessionId: String) {
        val owner = BrasaVex.actionOwner()
        // Results are acted on only when this owner holds the action; other owners' results are
        // left for them to consume.
        when (val a = BrasaVex.action.value) {
            is ActionUi.Busy -> if (owner == OWNER && !busy) busy = true
            is ActionUi.Done -> if (owner == OWNER) {
                busy = false
                dialogOpen = false
                note = a.message
                nameRef?.view?.setText("")
                // Consuming the action stops the same Done result from being handled again on the
                // next tick.
                BrasaVex.consumeAction()
            }
            is ActionUi.Failed -> if (owner == OWNER) {
                busy = false
                error = a.message
                BrasaVex.consumeAction()
            }
            // If another owner took over while this dialog showed busy, release it so the dialog
            // does not stay locked.
            ActionUi.Idle -> if (busy && owner != OWNER) busy = false
        }

        val settings = BrasaVex.settings.value
        val workspaces = BrasaVex.workspaces.value
        // Hide blank sessions other than the current one.
        val visible = BrasaVex.sessions.value
            .filterNot { it.blank && it.sessionId != currentSessionId }
        val nextSig = visible.hashCode().toString() + "|" + workspaces.hashCode() +
            "|" + settings.sessionGroup.name + "|" + settings.sessionOrder.name +
            "|" + folded.toList().joinToString(",") + "|" + currentSessionId
        if (nextSig != sig) {
            sig = nextSig
            val next = DrawerGrouping.build(
                visible, workspaces, settings.sessionGroup,
                settings.sessionOrder, folded.toSet(),
            )
            // Equal lists skip diffUpdate, so an unchanged rebuild causes no row churn.
            if (rows.toList() != next) rows.diffUpdate(next)
        }
    }

    /** Drawer opened/closed: refresh workspaces on open; on close hide the pop,
     *  clear the note and drop the dialog unless a create is running. */
    fun onDrawerState(open: Boolean) {
        // The refresh runs only on the closed-to-open transition, not on every tick while the
        // drawer is open.
        if (open && !drawerWasOpen) BrasaVex.refreshWorkspaces()
        if (!open && drawerWasOpen) {
            popOpen = false
            note = ""
            // A running create keeps the dialog so its Done or Failed result still lands there.
            if (!busy) dialogOpen = false
        }
        drawerWasOpen = open
    }
}
