package com.brasavex.app.platform

import com.brasavex.app.net.SkAndroid
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest

/**
 * 下载 / 预览 / 附件的本地缓存：`cacheDir/sk-files/<key 摘要>/<文件名>`。
 * 同一 key 落同一路径；写入先写临时文件再改名。
 */
object CacheFiles {
    sealed class WriteResult {
        data class Saved(val path: String) : WriteResult()
        object TooLarge : WriteResult()
        object Failed : WriteResult()
    }

    fun root(): File = File(SkAndroid.context.cacheDir, "sk-files")

    /** key 对应的本地路径（不保证存在）。 */
    fun pathFor(name: String, cacheKey: String): File {
        val digest = MessageDigest.getInstance("SHA-256").digest(cacheKey.toByteArray())
        val dir = digest.take(12).joinToString("") { "%02x".format(it) }
        // 只留文件名本身，去掉路径分隔符
        val safe = name.substringAfterLast('/').substringAfterLast('\\').ifBlank { "file" }
        return File(File(root(), dir), safe)
    }

    fun writeBytes(name: String, cacheKey: String, bytes: ByteArray): String? =
        (writeStream(name, cacheKey, bytes.inputStream(), Long.MAX_VALUE) {} as? WriteResult.Saved)?.path

    /** 流式写入缓存，超过 [maxBytes] 即放弃；[onBytesRead] 每读一块回调一次（可抛出以中止）。 */
    fun writeStream(
        name: String,
        cacheKey: String,
        input: InputStream,
        maxBytes: Long,
        onBytesRead: (Long) -> Unit,
    ): WriteResult {
        val target = pathFor(name, cacheKey)
        val tmp = File(target.parentFile, target.name + ".part")
        try {
            target.parentFile?.mkdirs()
            var total = 0L
            tmp.outputStream().use { out ->
                val buf = ByteArray(64 * 1024)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    total += n
                    if (total > maxBytes) {
                        out.close(); tmp.delete()
                        return WriteResult.TooLarge
                    }
                    out.write(buf, 0, n)
                    onBytesRead(total)
                }
            }
            if (target.exists()) target.delete()
            if (!tmp.renameTo(target)) { tmp.delete(); return WriteResult.Failed }
            return WriteResult.Saved(target.absolutePath)
        } catch (e: IOException) {
            tmp.delete()
            return WriteResult.Failed
        } catch (t: Throwable) {
            // 取消等非 IO 异常照常抛给调用方
            tmp.delete()
            throw t
        }
    }
}
