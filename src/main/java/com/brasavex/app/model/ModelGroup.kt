/*
 * Holds one named group of model options, listed in a ModelCatalog.
 */
package com.brasavex.app.model

data class ModelGroup(
  val id: String,
  val name: String,
  val models: List<ModelOption>,
)
