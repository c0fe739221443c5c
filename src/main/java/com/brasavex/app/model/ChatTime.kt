/*
 * Turns epoch milliseconds into chat labels: run durations and row timestamps shifted by a minute
 * offset. Day splits use floor division, so times before the epoch still land on the right local
 * day.
 */
package com.brasavex.app.model

// 本轮耗时 = endedAt − startedAt；起点缺失或终点早于起点 → 0。
fun turnRunMs(startedAt: Long, endedAt: Long): Long =
    if (startedAt > 0 && endedAt >= startedAt) endedAt - startedAt else 0L

// 耗时 = 秒数 + 中文单位，不带 ms：<1 分钟「42秒」，<1 小时「4分02秒」，≥1 小时「1小时02分09秒」。
fun fmtRunDuration(ms: Long): String {
    // Negative input counts as zero; e.g. 125_400 ms gives s=125, m=2, sec=5, so "2分05秒".
    val s = if (ms > 0) ms / 1000 else 0
    val h = s / 3600; val m = s / 60 % 60; val sec = s % 60
    return when {
        h > 0 -> "${h}小时${pad2(m)}分${pad2(sec)}秒"
        m > 0 -> "${m}分${pad2(sec)}秒"
        else -> "${sec}秒"
    }
}

// 聊天行时间戳：当天只显示 HH:mm；跨天前缀「M月D日」；跨年再加年份。now<=0 时不加日期前缀。
fun fmtClock(at: Long, utcOffsetMin: Int, now: Long): String {
    if (at <= 0) return ""
    // Both values get the same offset, so "same day" compares local calendar days.
    val l = at + utcOffsetMin * 60_000L
    val clock = "${pad2(floorMod(l, 86_400_000L) / 3_600_000L)}:${pad2(floorMod(l, 86_400_000L) % 3_600_000L / 60_000L)}"
    if (now <= 0) return clock
    val day = floorDiv(l, 86_400_000L)
    val today = floorDiv(now + utcOffsetMin * 60_000L, 86_400_000L)
    if (day == today) return clock
    val (y, mo, d) = civilFromDays(day); val (yn, _, _) = civilFromDays(today)
    return if (y == yn) "${mo}月${d}日 $clock" else "${y}年${mo}月${d}日 $clock"
}

private fun pad2(n: Long) = if (n < 10) "0$n" else "$n"

private fun floorMod(a: Long, b: Long) = ((a % b) + b) % b

// 向下取整的除法：符号相异且不整除时商减一。
private fun floorDiv(a: Long, b: Long): Long {
    val q = a / b
    // E.g. floorDiv(-1, 86_400_000): q=0, the remainder is non-zero and the signs differ, so -1.
    return if (a % b != 0L && (a xor b) < 0L) q - 1 else q
}

// epoch 天数 → (y, m, d)，Howard Hinnant 算法。
private fun civilFromDays(z0: Long): Triple<Long, Long, Long> {
    val z = z0 + 719_468; val era = (if (z >= 0) z else z - 146_096) / 146_097
    val doe = z - era * 146_097; val yoe = (doe - doe / 1460 + doe / 36_524 - doe / 146_096) / 365
    val y = yoe + era * 400; val doy = doe - (365 * yoe + yoe / 4 - yoe / 100)
    val mp = (5 * doy + 2) / 153; val d = doy - (153 * mp + 2) / 5 + 1
    val m = if (mp < 10) mp + 3 else mp - 9
    // Months are counted from March, so January and February belong to the following year.
    return Triple(if (m <= 2) y + 1 else y, m, d)
}
