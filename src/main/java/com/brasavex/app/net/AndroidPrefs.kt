package com.brasavex.app.net

import android.content.SharedPreferences
import java.io.IOException

/// [Prefs] 的 SharedPreferences 实现（文件 "brasavex"）；写入同步 commit，失败抛 IOException。
class AndroidPrefs(private val sp: SharedPreferences) : Prefs {
    override fun get(key: String): String? = sp.getString(key, null)

    override fun put(key: String, value: String) {
        if (!sp.edit().putString(key, value).commit()) throw IOException("prefs commit failed")
    }

    override fun remove(key: String) {
        sp.edit().remove(key).apply()
    }

    override fun commitAll(writes: Map<String, String>, removes: List<String>) {
        val e = sp.edit()
        writes.forEach { (k, v) -> e.putString(k, v) }
        removes.forEach { e.remove(it) }
        if (!e.commit()) throw IOException("prefs commit failed")
    }
}
