package com.brasavex.app.platform

import com.tencent.kuikly.core.pager.Pager

/**
 * Kuikly Pager 创建回调（Android）：当前不做处理。
 */
fun kuiklyPagerCreated(pager: Pager) {}
