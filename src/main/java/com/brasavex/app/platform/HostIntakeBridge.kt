package com.brasavex.app.platform

import com.brasavex.app.BrasaVex

/** 分享接收入口：宿主交来的分享 entries JSON 记在当前用户名下交给 [FileIntake]。 */
object HostIntakeBridge {
    /**
     * entriesJson 由宿主（MainActivity）经 [FileIntake.entriesJson] 生成。
     */
    fun enqueue(entriesJson: String) {
        FileIntake.enqueue(entriesJson, BrasaVex.username)
    }
}
