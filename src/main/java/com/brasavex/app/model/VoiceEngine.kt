package com.brasavex.app.model

/** The voice recognition engine. */
enum class VoiceEngine(val label: String) {
  /**
   * System is left out of SELECTABLE, yet of("System") still returns it.
   */
  OnDevice("本地"), Service("云端"), Hybrid("混用"), System("系统识别");

  /**
   * of maps the stored names Mimo and Local to Service.
   */
  companion object {
    /** Default engine: on-device. */
    val DEFAULT = OnDevice

    /** Engines offered for selection. */
    val SELECTABLE = listOf(OnDevice, Service, Hybrid)

    /** Parses a stored name; unknown or missing names fall back to [DEFAULT]. */
    fun of(name: String?): VoiceEngine = when (name) {
      "Service", "Mimo", "Local" -> Service
      "Hybrid" -> Hybrid
      "System" -> System
      "OnDevice" -> OnDevice
      else -> DEFAULT
    }
  }
}
