package com.brasavex.app.session

/** `skill/catalog` 响应中的一行（仅 cap=FULL 才有）。 */
data class SkillCatalogRow(
  val name: String,
  val description: String,
  val source: String,
  val root: String,
  val path: String,
  val rank: Int,
  val enabled: Boolean,
  val ghost: Boolean,
  val shadowed: Boolean,
  /** 首次见到时间；可缺。 */
  val firstSeenAt: String?,
)
