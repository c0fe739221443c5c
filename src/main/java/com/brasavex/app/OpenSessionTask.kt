package com.brasavex.app

/** 打开会话：拉取该 sid 的历史 */
internal suspend fun BrasaVex.openSessionTask(sid: String) { loadHistory(sid, "open") }
