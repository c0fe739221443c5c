package com.brasavex.app.model

/**
 * Declaration order sets the ordinals: None 0, Words 1, Icon 2.
 */
enum class TodoForm { None, Words, Icon }
