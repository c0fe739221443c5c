package com.brasavex.app.platform

import com.brasavex.app.net.SkAndroid
import java.io.File

/**
 * Durable shell-state cache in app-private storage, one small file per name.
 */
object StateCache {
    private fun file(name: String): File =
        File(SkAndroid.context.filesDir, "sk-cache-$name")

    /** Write [text] under [name]. Best-effort: writes a temp file and renames it
     * over the old one, falling back to a direct write if the rename fails. */
    fun write(name: String, text: String): Boolean = runCatching {
        val f = file(name)
        // The temp file sits beside the target, so the rename stays within one directory.
        val tmp = File(f.parentFile, f.name + ".tmp")
        tmp.writeText(text)
        // If the rename fails, the target is written in place and the temp file is removed. Any
        // exception makes write return false.
        if (!tmp.renameTo(f)) { f.writeText(text); tmp.delete() }
    }.isSuccess

    /** The stored text under [name], or null when none or unreadable. */
    fun read(name: String): String? = runCatching {
        // A missing file and a read error both give null.
        file(name).takeIf { it.exists() }?.readText()
    }.getOrNull()
}
