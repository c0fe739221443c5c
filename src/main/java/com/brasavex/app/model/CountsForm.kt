package com.brasavex.app.model

// 计数项的显示形式：文字或图标。
enum class CountsForm { Words, Icons }
