package com.brasavex.app

import com.brasavex.app.platform.FilePreviewPlatform
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

/**
 * 单图 fetch：拿 bytes → 存缓存 path → `_thumbs[id]`。
 * **await 后**再验 epoch + READY → 写 _thumbs[id] → end(id)。未就绪/换号 = `deferThumb` retract 收回令牌，
 * 同账号时 holdThumb 留待下次 READY。
 */
internal suspend fun BrasaVex.requestThumb(
  sessionId: String,
  attachmentId: String,
  startedIn: Long,
) {
  // bytes may be null. Epoch and READY are checked only after this await, since either can change
  // while fetching.
  val bytes = fetchAttachmentBytes(sessionId, attachmentId)
  // fetch 期间 epoch 已变 → 丢弃 bytes，收回令牌
  if (sessionEpoch.get() != startedIn) {
    deferThumb(startedIn, sessionId, attachmentId)
    return
  }
  // 未 READY：不写，收回令牌，同账号时留待下次 READY
  if (!isReady()) {
    println("[SK] thumb defer att=${attachmentId.takeLast(8)} (连接断开，攒着等下次 READY)")
    deferThumb(startedIn, sessionId, attachmentId)
    return
  }
  val ok =
    if (bytes == null) {
      println("[SK] thumb failed att=${attachmentId.takeLast(8)} no-data")
      false
    } else {
      runCatching {
        val fileName = "att-${attachmentId.takeLast(10)}.png"
        // 以 thumb: 前缀键存缓存
        val path =
          FilePreviewPlatform.saveToCache(fileName, bytes, key = "thumb:$sessionId:$attachmentId")
            ?: error("saveToCache failed")
        // Epoch and READY are checked again here, so a change during saveToCache writes nothing.
        // end still runs.
        _thumbs.update { m -> if (sessionEpoch.get() == startedIn && isReady()) m + (attachmentId to path) else m }
        println("[SK] thumb ok bytes=${bytes.size}")
        true
      }.getOrElse { e ->
        if (e is CancellationException) throw e
        println("[SK] thumb failed id=${attachmentId.takeLast(8)}: ${e::class.simpleName}")
        false
      }
    }
  // Every path that is not deferred reaches end once, with ok marking success.
  thumbLock.run { thumbGate.end(attachmentId, ok) }
}

/**
 * thumb 提前 bail（epoch 已变 / 未 READY）的统一收场：[thumbGate.retract] 收回令牌，并在**同账号**时
 * [holdThumb] 留待下次 READY。
 */
private fun BrasaVex.deferThumb(
  startedIn: Long,
  sessionId: String,
  attachmentId: String,
) {
  // The epoch is read before retract. The thumb is held only for the same account.
  val sameAccount = sessionEpoch.get() == startedIn
  thumbLock.run { thumbGate.retract(attachmentId) }
  if (sameAccount) holdThumb(sessionId, attachmentId)
}
