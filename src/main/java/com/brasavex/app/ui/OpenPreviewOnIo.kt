/*
 * Switches to skIoDispatcher to run openPreviewWithSystem, suspending until it returns.
 */
package com.brasavex.app.ui

import com.brasavex.app.sync.skIoDispatcher
import kotlinx.coroutines.withContext

internal suspend fun openPreviewOnIo(state: FilePreviewState) {
    withContext(skIoDispatcher) { openPreviewWithSystem(state) }
}
