package com.brasavex.app.ui

import android.content.res.Resources

/** Android：屏幕密度（每个布局单位对应的像素数），读 `Resources.getSystem().displayMetrics.density`。 */
internal fun density(): Float = Resources.getSystem().displayMetrics.density
