/*
 * Describes a file queued for sending and builds its caption from its type, pixel size and byte
 * count.
 */
package com.brasavex.app.model

/**
 * 待发送附件。
 */
data class Attachment(
    val id: String,
    val name: String,
    val bytes: Long = 0,
    val type: FileType = FileType.Other,
    val mediaType: String? = null,
    val width: Int = 0,
    val height: Int = 0,
    val localPath: String? = null,
) {
    val sizeText: String get() = FileTypes.sizeText(bytes)
    val metaText: String get() = buildString {
        append(type.label)
        // Dimensions are added only when both are positive, for example " · 800×600".
        if (width > 0 && height > 0) append(" · ${width}×${height}")
        if (sizeText.isNotEmpty()) append(" · $sizeText")
    }

    companion object {
        /** 本地附件键：由名称与字节数组成。 */
        fun localKey(name: String, bytes: Long): String = "local:$name:$bytes"
        /**
         * This is a plain prefix check, so any id starting with "local:" counts as a local key.
         */
        fun isLocalKey(id: String): Boolean = id.startsWith("local:")
    }
}
