package com.brasavex.app

import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.buildJsonObject

internal suspend fun BrasaVex.measureLatency(startedIn: Long) {
  if (!isReady()) {
    _latencyMs.value = null
    return
  }
  val t0 = nowMs()
  // `host/describe` is called with an empty JsonObject; only a successful reply within the timeout counts.
  val ok = withTimeoutOrNull(5_000L) {
    runCatching { rpc.call("host/describe", buildJsonObject { }) }.isSuccess
  } ?: false
  // The measurement may finish after the session changed; publish only if it still belongs to the
  // ready session that started it.
  if (sessionEpoch.get() == startedIn && isReady()) {
    // A failure or a 5 s timeout publishes null, not an old value.
    _latencyMs.value = if (ok) (nowMs() - t0).toInt() else null
    println("[SK] latency=${_latencyMs.value}ms")
  }
}
