package com.brasavex.app.session

/** `skill/catalog` 响应 result。 */
data class SkillCatalog(
  val rows: List<SkillCatalogRow>,
  val total: Int,
  val enabledCount: Int,
  val ghosts: Int,
)
