package com.brasavex.app.model

/**
 * Every field has a default, so ModelCatalog() builds an empty catalog.
 */
data class ModelCatalog(
  val groups: List<ModelGroup> = emptyList(),
  val currentProvider: String = "",
  val currentModel: String = "",
  val routable: Boolean = false,
  // The effort override, or null for the model default.
  val currentEffort: String? = null,
)
