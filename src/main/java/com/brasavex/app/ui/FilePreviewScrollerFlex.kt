package com.brasavex.app.ui

import com.tencent.kuikly.core.views.ScrollerAttr

/** Lets the preview scroller take the remaining space. */
internal val FilePreviewScrollerFlex: ScrollerAttr.() -> Unit = { flex(1f) }
