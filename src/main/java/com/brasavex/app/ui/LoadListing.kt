package com.brasavex.app.ui

import com.brasavex.app.BrasaVex
import com.brasavex.app.files.WorkspaceFileActions
import com.brasavex.app.listWorkspaceFiles

/**
 * Passes sid and dir unchanged to BrasaVex.listWorkspaceFiles and suspends until it returns.
 */
internal suspend fun loadListing(sid: String, dir: String): WorkspaceFileActions.Listing =
    BrasaVex.listWorkspaceFiles(sid, dir)
