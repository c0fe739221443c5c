/*
 * Chooses a provider/model pair from a catalog whose groups carry provider ids and model lists. It
 * checks whether a pair is listed, takes the first usable pair, or keeps a given pair.
 */
package com.brasavex.app.protocol

import kotlinx.serialization.json.JsonObject

fun modelInCatalog(catalog: JsonObject, provider: String, model: String): Boolean =
    catalog.arr("groups")?.any { group ->
        group.str("id") == provider && (group.arr("models")?.any { it.str("id") == model } ?: false)
    } ?: false

/**
 * Blank ids are skipped, so groups [{id:""}, {id:"a", models:[{id:"m"}]}] give a to m.
 */
fun firstRoute(catalog: JsonObject?): Pair<String, String>? =
    catalog?.arr("groups")?.asSequence()?.mapNotNull { group ->
        val provider = group.str("id")?.takeIf(String::isNotBlank) ?: return@mapNotNull null
        val model = group.arr("models").orEmpty().asSequence()
            .mapNotNull { it.str("id")?.takeIf(String::isNotBlank) }
            .firstOrNull() ?: return@mapNotNull null
        provider to model
    }?.firstOrNull()

fun currentRoute(catalog: JsonObject, provider: String?, model: String?): Pair<String, String>? {
    if (provider.isNullOrEmpty() || model.isNullOrEmpty()) return null
    // A catalog without groups cannot rule a pair out, so the pair is kept.
    if (catalog.arr("groups") == null || modelInCatalog(catalog, provider, model)) {
        return provider to model
    }
    return null
}
