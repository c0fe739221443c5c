package com.brasavex.app.model

/**
 * 分块上传的确定性切分。
 *
 * 每块原始字节数取 maxChunkBase64/4*3（3 的倍数），故除末块外每块的 base64 无 padding，
 * 且长度不超过 maxChunkBase64。
 */
object ChunkedUpload {
    /** 把 totalBytes 切成顺序分块；每块原始字节数 ≤ maxChunkBase64/4*3。 */
    fun plan(totalBytes: Int, maxChunkBase64: Int): List<Int> {
        if (totalBytes <= 0) return emptyList()
        val limit = rawChunkLimit(maxChunkBase64)
        val out = ArrayList<Int>(totalBytes / limit + 1); var left = totalBytes
        // Only the last chunk may be smaller than limit.
        while (left > 0) { val n = if (left >= limit) limit else left; out.add(n); left -= n }
        return out
    }

    /** 每块原始字节数上限 = maxChunkBase64/4*3，不大于 0 时取 3。 */
    fun rawChunkLimit(maxChunkBase64: Int): Int = ((maxChunkBase64 / 4) * 3).takeIf { it > 0 } ?: 3

    /** 取第 index 块原始字节（与 plan 对齐）。 */
    fun slice(data: ByteArray, index: Int, sizes: List<Int>): ByteArray {
        // The offset is the sum of earlier sizes. index must be within sizes, and sizes must come
        // from plan for data's length.
        var off = 0; for (i in 0 until index) off += sizes[i]; val n = sizes[index]; return data.copyOfRange(off, off + n)
    }
}
