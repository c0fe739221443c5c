package com.brasavex.app.model

/**
 * 字节数换算为保留 1 位小数的 MB 数字串（不含单位，如 1572864 → "1.5"，1048576 → "1.0"）。
 * 四舍五入到 1 位小数；用整数算术避免浮点精度差。负数返回 "0.0"。
 */
fun sizeMb1f(bytes: Long): String {
    if (bytes < 0) return "0.0"
    val tenths = (bytes * 10 + 512 * 1024) / (1024L * 1024L) // 四舍五入到 1 位小数（单位 0.1 MB）
    // Example: (15728640 + 524288) / 1048576 = 15 tenths, giving "1.5".
    val whole = tenths / 10
    val frac = tenths % 10
    return "$whole.$frac"
}
