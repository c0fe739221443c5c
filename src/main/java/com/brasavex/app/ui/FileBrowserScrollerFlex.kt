package com.brasavex.app.ui

import com.tencent.kuikly.core.views.ScrollerAttr

/** Lets the file list scroller take the remaining space. */
internal val FileBrowserScrollerFlex: ScrollerAttr.() -> Unit = { flex(1f) }
