/*
 * Holds the display state of one file preview; the two computed properties derive a header label
 * and an image-mode flag from the stored fields.
 */
package com.brasavex.app.ui

/** Preview of one workspace file. */
data class FilePreviewState(
    val name: String,
    val path: String,
    val kind: PreviewKind,
    val loading: Boolean = true,
    val error: String = "",
    val text: String = "",
    val note: String = "",
    val pages: List<String> = emptyList(), // Pdf / Image
    val localPath: String = "",   // for "open with system"
    val table: MdBlock.Table? = null,
) {
    /**
     * Uppercases the extension from extOf and falls back to the fixed label when that extension is
     * empty.
     */
    val extLabel: String get() = extOf(name).uppercase().ifEmpty { "文件" }
    /**
     * True only with at least one page and a kind of Image or Pdf.
     */
    val isImageLike: Boolean get() = pages.isNotEmpty() && (kind == PreviewKind.Image || kind == PreviewKind.Pdf)
}
