package com.brasavex.app.model

/** Recognition language. */
enum class VoiceLang(val tag: String, val label: String) {
  Chinese("zh-CN", "中文"), English("en-US", "English");

  /**
   * of matches the enum name, not the tag, so "zh-CN" falls back to Chinese.
   */
  companion object {
    /** Looks a language up by name, defaulting to [Chinese]. */
    fun of(name: String?): VoiceLang = entries.find { it.name == name } ?: Chinese
    /** Only the System engine uses the language setting. */
    fun appliesTo(engine: VoiceEngine): Boolean = engine == VoiceEngine.System
  }
}
