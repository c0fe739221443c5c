package com.brasavex.app.files

/**
 * Extract the relative path of a session cwd under hostCwd.
 * Returns null when the session isn't under hostCwd, when either path is empty,
 * or when both paths are equal.
 */
internal fun sessionPathRelativeTo(sessionCwd: String, hostCwd: String): String? {
    val ws = sessionCwd.trimEnd(*charArrayOf())
    val host = hostCwd.trimEnd(*charArrayOf())
    // Empty inputs or identical paths yield no relative path.
    if (ws.isEmpty() || host.isEmpty() || ws == host) return null
    val prefix = "$host/"
    if (!ws.startsWith(prefix)) return null
    val rel = ws.removePrefix(prefix)
    return rel.takeIf { it.isNotEmpty() }
}
