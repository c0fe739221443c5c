package com.brasavex.app.platform

/** 是否鸿蒙：安卓恒为 false。 */
fun platformIsOhos(): Boolean = false
