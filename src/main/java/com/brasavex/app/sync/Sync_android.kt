package com.brasavex.app.sync

import java.util.UUID
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * Android 目标下的 IO 调度器，等同于 [Dispatchers.IO]。
 */
val skIoDispatcher: CoroutineDispatcher = Dispatchers.IO

/** 生成 UUID v4 字符串。 */
fun newUuidV4(): String = UUID.randomUUID().toString()
