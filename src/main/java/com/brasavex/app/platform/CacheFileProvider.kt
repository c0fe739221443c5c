package com.brasavex.app.platform

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException

/**
 * 把缓存目录（[CacheFiles.root]）里的文件以 content:// 只读交给其他应用（打开方式 / 分享）。
 * URI 形如 `content://<包名>.files/<相对路径>`，只放行缓存目录之内的文件。
 */
class CacheFileProvider : ContentProvider() {
    companion object {
        fun authority(ctx: Context) = "${ctx.packageName}.files"

        /** 缓存目录内文件的 content URI；不在缓存目录内返回 null。 */
        fun uriFor(ctx: Context, file: File): Uri? {
            val root = CacheFiles.root().canonicalFile
            val f = file.canonicalFile
            if (!f.path.startsWith(root.path + File.separator)) return null
            val rel = f.path.substring(root.path.length + 1)
            return Uri.Builder().scheme("content").authority(authority(ctx)).path(rel).build()
        }
    }

    override fun onCreate(): Boolean = true

    private fun fileOf(uri: Uri): File {
        val root = CacheFiles.root().canonicalFile
        val f = File(root, uri.path.orEmpty().removePrefix("/")).canonicalFile
        if (!f.path.startsWith(root.path + File.separator) || !f.isFile) throw FileNotFoundException(uri.toString())
        return f
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun getType(uri: Uri): String? = null

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val f = fileOf(uri)
        val cols = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        val c = MatrixCursor(cols)
        c.addRow(cols.map { if (it == OpenableColumns.SIZE) f.length() else if (it == OpenableColumns.DISPLAY_NAME) f.name else null })
        return c
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0
}
