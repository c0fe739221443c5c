/*
 * Opens localPath via FilePreviewPlatform using mimeOf(name); runCatching discards any thrown
 * exception.
 */
package com.brasavex.app.ui

import com.brasavex.app.platform.FilePreviewPlatform

internal fun openPreviewWithSystem(state: FilePreviewState) {
    runCatching { FilePreviewPlatform.openWithSystem(state.localPath, mimeOf(state.name)) }
}
