package com.brasavex.app.net

import com.brasavex.app.BrasaVex
import com.brasavex.app.platform.GatewayConfig

/// Runtime gateway address state for the pre-auth "where do I connect" screen.
///
/// The default is baked in at build time (GatewayConfig), so a correct build
/// connects with no input. A user override is persisted under PREF_KEY.
object GatewayAddress {
    /// Prefs key for the user override.
    const val PREF_KEY = "sk-gateway-base"

    @Volatile
    private var overrideBase: String? = null

    /// The build-time default gateway base.
    val default: String
        get() = GatewayConfig.baseUrl

    /// The gateway base currently in effect (override if set, else default).
    val current: String
        get() = overrideBase ?: default

    /// Whether the address is a user override (vs the build-time default).
    val customized: Boolean
        get() = overrideBase != null

    /// Seed state from persisted prefs. A stored value that cannot be read or
    /// normalized, or that equals the default, is treated as no override.
    fun load(prefs: Prefs) {
        overrideBase =
            runCatching { prefs.get(PREF_KEY) }.getOrNull()
                ?.let(GatewayAddress::normalize)
                ?.takeIf { it != default }
    }

    /// Establish the override or reset to default; persistence errors are ignored.
    fun save(prefs: Prefs, base: String) {
        if (base == default) {
            overrideBase = null
            runCatching { prefs.remove(PREF_KEY) }
        } else {
            overrideBase = base
            runCatching { prefs.put(PREF_KEY, base) }
        }
    }

    /// Host:port form for display (no scheme).
    fun display(base: String): String =
        base.removePrefix("https://").removePrefix("http://")

    /// Reachability probe through a fresh GatewayHttp client.
    suspend fun probe(base: String): ProbeResult =
        createGatewayHttp().probe(base)

    /// The address switch: ensureInit, then logout BEFORE persisting the new
    /// address, so the old session is cleared against the old address.
    /// No-op when the target equals the current address.
    fun switchTo(base: String) {
        BrasaVex.ensureInit()
        if (base == current) return
        BrasaVex.logout()
        save(BrasaVex.prefs, base)
    }

    /// Normalize raw user input: trim whitespace, enforce the explicit-port
    /// rule (a trailing ':' is illegal), default the scheme from the host
    /// form — http:// for pure-IP hosts, https:// for domain hosts, explicit
    /// scheme kept as-is (http:// included). Returns null for invalid input.
    fun normalize(input: String): String? {
        var s = input.trim().trimEnd(*charArrayOf())
        if (s.isEmpty()) return null
        var scheme = ""
        val split = s.indexOf("://")
        if (split >= 0) {
            scheme = s.substring(0, split).lowercase()
            if (scheme != "http" && scheme != "https") return null
            s = s.substring(split + 3)
        }
        if (s.isEmpty() || s.any(Char::isWhitespace)) return null
        var host: String
        var port: String? = null
        if (s.startsWith("[")) {
            // IPv6 literal — only hex/colon/dot, must be bracketed.
            val close = s.indexOf(']')
            if (close < 0) return null
            host = s.substring(0, close + 1).lowercase()
            val tail = s.substring(close + 1)
            if (tail.isNotEmpty()) {
                if (!tail.startsWith(":")) return null
                port = tail.substring(1)
            }
            val inner = host.substring(1, host.length - 1)
            if (inner.isEmpty() || !inner.all { it.isDigit() || it in "abcdef:." }) return null
        } else {
            val colon = s.lastIndexOf(':')
            if (colon >= 0 && s.indexOf(':') != colon) return null // bare IPv6 must be bracketed
            host = if (colon >= 0) s.substring(0, colon) else s
            port = if (colon >= 0) s.substring(colon + 1) else null
            host = host.lowercase()
            if (!validHostName(host)) return null
        }
        if (port != null) {
            if (port.isEmpty() || port.length > 5 || !port.all(Char::isDigit)) return null
            if (port.toInt() !in 1..65535) return null
        }
        if (scheme.isEmpty()) scheme = if (isIpLiteral(host)) "http" else "https"
        return scheme + "://" + host + (port?.let { ":$it" } ?: "")
    }

    private fun validHostName(host: String): Boolean {
        if (host.isEmpty() || host.length > 253) return false
        return host.split('.').all { label ->
            label.isNotEmpty() &&
                label.length <= 63 &&
                !label.startsWith('-') &&
                !label.endsWith('-') &&
                label.all { it in 'a'..'z' || it in '0'..'9' || it == '-' }
        }
    }

    private fun isIpLiteral(host: String): Boolean =
        host.startsWith("[") || host.split('.').let { parts ->
            parts.size == 4 && parts.all { p ->
                p.isNotEmpty() && p.length <= 3 && p.all(Char::isDigit) && p.toInt() <= 255
            }
        }
}
