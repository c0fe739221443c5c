/*
 * Sealed set of voice-input UI states: uploading, partial or final recognized text, an audio
 * level, or a failure.
 */
package com.brasavex.app

// ════════ 语音 ════════ 语音输入的界面状态，每项带 [stamp]。
sealed interface VoiceUi {
  /**
   * All five variants must supply it, so it can be read without matching the subtype.
   */
  val stamp: Int

  /** 上传中。 */
  data class Uploading(override val stamp: Int) : VoiceUi

  /** 半句（字幕）识别结果。 */
  data class Partial(override val stamp: Int, val text: String) : VoiceUi

  /** 一句话的最终识别结果。 */
  data class Final(override val stamp: Int, val text: String) : VoiceUi

  /** 音量值。 */
  data class Level(override val stamp: Int, val value: Float) : VoiceUi

  /** 失败通报。 */
  data class Failed(override val stamp: Int, val message: String) : VoiceUi
}
