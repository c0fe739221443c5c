/*
 * Keeps the user's display, voice-input, list and sidebar preferences as one immutable value.
 * Every field has a default, so an instance built with no arguments is the starting configuration,
 * and changes go through copy().
 */
package com.brasavex.app.model

/**
 * Equality, hashing and copy() still cover every field, including asrKey; only the printed form is
 * replaced. A four-character key prints as 已配置(4位).
 */
data class AppSettings(
    val themeMode: ThemeMode = ThemeMode.System,
    val fontPt: Int = 14,
    val voiceLang: VoiceLang = VoiceLang.Chinese,
    // 语音识别引擎。
    val voiceEngine: VoiceEngine = VoiceEngine.DEFAULT,
    // 语音识别 Key。为空 = 未配置。
    val asrKey: String = "",
    // 语音识别 endpoint。
    val asrEndpoint: String = "https://disabled.asr.example:3003/v1",
    val todoZone: Boolean = true,
    val keepAlive: Boolean = false,
    val liteMotion: Boolean = false,
    // 消息列表是否使用虚拟列表。默认关。
    val virtualList: Boolean = false,
    val sessionGroup: SessionGroup = SessionGroup.Workspace,
    val sessionOrder: SessionOrder = SessionOrder.Recent,
    val chatDisplay: ChatDisplay = ChatDisplay.DEFAULT,
    // 侧边栏折叠：false=展开（默认），true=收起
    val sideCollapsed: Boolean = false,
) {
    /** 脱敏的调试文本：只报“asrKey 是否已配”及其长度，绝不输出 Key 本身。 */
    override fun toString(): String =
        "AppSettings(theme=${themeMode.name}, font=$fontPt, voice=${voiceEngine.name}/${voiceLang.name}, " +
        "asrKey=${if (asrKey.isEmpty()) "未配置" else "已配置(${asrKey.length}位)"}, endpoint=$asrEndpoint, " +
        "todo=$todoZone, keepAlive=$keepAlive, lite=$liteMotion, display=${chatDisplay.name}, " +
        "sideCollapsed=$sideCollapsed)"
}
