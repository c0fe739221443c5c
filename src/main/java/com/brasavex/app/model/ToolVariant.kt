package com.brasavex.app.model

/**
 * The card family variants of a tool call.
 */
enum class ToolVariant { Search, Read, Bash, Write, Edit, Code, Present, Others }
