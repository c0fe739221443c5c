/*
 * Enum of three theme modes: System, Light and Dark.
 */
package com.brasavex.app.model

enum class ThemeMode { System, Light, Dark }
