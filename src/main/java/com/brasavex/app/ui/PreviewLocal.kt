/*
 * Delegates directly to previewOfLocal, passing localPath and name unchanged.
 */
package com.brasavex.app.ui

internal suspend fun previewLocal(localPath: String, name: String): FilePreviewState = previewOfLocal(localPath, name)
