/*
 * Maps a file name and optional MIME type to a FileType, gives each type a display color, and
 * formats byte counts as short size strings. Inference checks the lowercased extension table first
 * and falls back to MIME prefixes only when the extension is missing or unknown. The size
 * formatter uses a shared helper that rounds to one decimal and drops a trailing ".0".
 */
package com.brasavex.app.model

/**
 * Client-side extension/MIME → [FileType] inference.
 */
object FileTypes {

    private val BY_EXT: Map<String, FileType> = buildMap {
        listOf("png", "jpg", "jpeg", "webp", "gif", "bmp", "heic").forEach { put(it, FileType.Image) }
        listOf("pptx", "ppt", "key").forEach { put(it, FileType.Ppt) }
        listOf("xlsx", "xls", "csv", "numbers").forEach { put(it, FileType.Excel) }
        listOf("docx", "doc", "pages", "rtf").forEach { put(it, FileType.Word) }
        put("pdf", FileType.Pdf)
        listOf("md", "markdown").forEach { put(it, FileType.Md) }
        listOf("txt", "log", "text").forEach { put(it, FileType.Txt) }
        listOf("py", "kt", "kts", "java", "js", "ts", "tsx", "jsx", "json", "yaml", "yml",
            "xml", "html", "css", "sh", "bash", "c", "h", "cpp", "go", "rs", "toml", "ini")
            .forEach { put(it, FileType.Code) }
        listOf("zip", "tar", "gz", "tgz", "7z", "rar").forEach { put(it, FileType.Zip) }
        listOf("mp3", "m4a", "wav", "aac", "flac", "ogg").forEach { put(it, FileType.Audio) }
        listOf("mp4", "mov", "webm", "mkv", "avi").forEach { put(it, FileType.Video) }
    }

    fun of(name: String, mime: String? = null): FileType {
        val m = mime?.lowercase() ?: ""
        // Only the text after the last dot counts, so "a.tar.gz" gives "gz" (Zip), and a name with
        // no dot gives an empty extension.
        val ext = name.substringAfterLast('.', "").lowercase()
        if (ext.isNotEmpty()) BY_EXT[ext]?.let { return it }
        // A null or unmatched MIME ends in Other; for example, "photo" with "image/png" gives
        // Image.
        return when {
            m.startsWith("image/") -> FileType.Image
            m.startsWith("audio/") -> FileType.Audio
            m.startsWith("video/") -> FileType.Video
            m == "application/pdf" -> FileType.Pdf
            m.startsWith("text/") -> FileType.Txt
            else -> FileType.Other
        }
    }

    /** Per-type color as 0xRRGGBB. */
    fun colorOf(type: FileType): Long = when (type) {
        FileType.Image -> 0xA855F7L
        FileType.Ppt -> 0xEA6A33L
        FileType.Excel -> 0x22A06BL
        FileType.Word -> 0x3B82F6L
        FileType.Pdf -> 0xE5484DL
        FileType.Md, FileType.Txt -> 0x64748BL
        FileType.Code -> 0x0EA5E9L
        FileType.Zip -> 0xD97706L
        FileType.Audio -> 0x7C3AEDL
        FileType.Video -> 0xDB2777L
        FileType.Other -> 0x94A3B8L
    }

    /** Empty when <= 0; B/KB/MB/GB at 1024 boundaries, 1-decimal. */
    fun sizeText(bytes: Long): String {
        if (bytes <= 0) return ""
        if (bytes < 1024) return "$bytes B"
        // For example, 1536 bytes gives kb = 1.5, which prints as "1.5 KB".
        val kb = bytes / 1024.0
        if (kb < 1024) return "${round1(kb)} KB"
        val mb = kb / 1024.0
        if (mb < 1024) return "${round1(mb)} MB"
        return "${round1(mb / 1024.0)} GB"
    }

    private fun round1(value: Double): String {
        // Scaling by ten and rounding keeps one decimal: 1.46 becomes 15, then "1.5", while 2.0
        // becomes 20, then "2".
        val scaled10 = kotlin.math.round(value * 10).toLong()
        val whole = scaled10 / 10
        val frac = (scaled10 % 10).toInt()
        return if (frac == 0) whole.toString() else "$whole.$frac"
    }
}
