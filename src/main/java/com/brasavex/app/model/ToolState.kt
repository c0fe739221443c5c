package com.brasavex.app.model

/** The four tool lifecycle states. */
enum class ToolState { Running, Ok, Error, Stopped }
