package com.brasavex.app.model

/**
 * A normalized view of a background job. `running` is status "running"; `killed` covers both
 * "killed" and "stopping".
 */
data class JobView(
  val id: String,
  val kind: String,
  val label: String,
  val status: String,
  val detail: String? = null,
  val startedAt: Long = 0L,
  val finishedAt: Long? = null,
) {
  val running: Boolean get() = status == "running"
  val failed: Boolean get() = status == "failed"
  /**
   * "stopping" counts as killed, so a job still stopping reports killed and not running.
   */
  val killed: Boolean get() = status == "killed" || status == "stopping"
}
