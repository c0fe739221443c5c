package com.brasavex.app.model

/** 弹簧状态（位置 + 速度）。 */
data class SpringState(val x: Float, val v: Float)
