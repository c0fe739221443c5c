/*
 * Turns JSON replies into display models: a model catalog, presets, and reference candidates for
 * files and sessions. Each parser reads an array under a fixed key, treats a missing or non-array
 * value as empty, and drops any entry that is not an object or lacks its id field, so bad items
 * vanish instead of failing. Missing display names fall back to the id. The object returned by
 * current can be passed to models to fill in the active selection.
 */
package com.brasavex.app.model

import com.brasavex.app.protocol.bln
import com.brasavex.app.protocol.obj
import com.brasavex.app.protocol.str
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

object ActionParsers {

    fun models(json: JsonObject, current: JsonObject? = null): ModelCatalog {
        // A group without an "id" is dropped along with all its models, but a group whose models
        // all fail to parse is kept with an empty list.
        val groups = (json["groups"] as? JsonArray).orEmpty().mapNotNull { g: JsonElement ->
            val go = g as? JsonObject ?: return@mapNotNull null
            val id = str(go, "id") ?: return@mapNotNull null
            val models = (go["models"] as? JsonArray).orEmpty().mapNotNull { m: JsonElement ->
                val mo = m as? JsonObject ?: return@mapNotNull null
                val mid = str(mo, "id") ?: return@mapNotNull null
                val reasoning = obj(mo, "reasoning")
                // Efforts become (id, name) pairs, so {"id":"high"} with no name yields ("high",
                // "high"); with no "reasoning" object the list is empty and the default effort is
                // null.
                val efforts = (reasoning?.get("efforts") as? JsonArray).orEmpty().mapNotNull { e: JsonElement ->
                    val eo = e as? JsonObject ?: return@mapNotNull null
                    val eid = str(eo, "id") ?: return@mapNotNull null
                    eid to (str(eo, "name") ?: eid)
                }
                ModelOption(id, mid, str(mo, "name") ?: mid, efforts, reasoning?.let { str(it, "defaultEffort") })
            }
            ModelGroup(id, str(go, "name") ?: id, models)
        }
        // With no current object, provider and model become empty strings while effort stays null;
        // routable is false unless bln yields true.
        return ModelCatalog(
            groups = groups,
            currentProvider = current?.let { str(it, "provider") } ?: "",
            currentModel = current?.let { str(it, "model") } ?: "",
            routable = bln(json, "routable") == true,
            currentEffort = current?.let { str(it, "reasoningEffort") },
        )
    }

    fun presets(json: JsonObject): List<PresetOption> =
        (json["presets"] as? JsonArray).orEmpty().mapNotNull { p: JsonElement ->
            val po = p as? JsonObject ?: return@mapNotNull null
            val id = str(po, "id") ?: return@mapNotNull null
            PresetOption(id, str(po, "name") ?: id, str(po, "description").orEmpty())
        }

    fun refFiles(json: JsonObject): List<RefCandidate> =
        (json["candidates"] as? JsonArray).orEmpty().mapNotNull { c: JsonElement ->
            val co = c as? JsonObject ?: return@mapNotNull null
            val path = str(co, "path") ?: return@mapNotNull null
            // The label is the text after the last '/', so "src/app/Main.kt" shows "Main.kt" and a
            // path with no slash shows whole; directories get a fixed secondary label in place of
            // the path.
            RefCandidate(path, path.substringAfterLast('/'), if (str(co, "kind") == "directory") "目录" else path)
        }

    fun refSessions(json: JsonObject): List<RefCandidate> =
        (json["candidates"] as? JsonArray).orEmpty().mapNotNull { c: JsonElement ->
            val co = c as? JsonObject ?: return@mapNotNull null
            val sid = str(co, "sessionId") ?: return@mapNotNull null
            RefCandidate(
                id = sid,
                label = str(co, "label") ?: sid,
                sub = (str(co, "cwd") ?: "") +
                    (if (bln(co, "sameWorkspace") == true) " · 同工作区" else ""),
                mention = str(co, "mention").orEmpty(),
            )
        }

    fun current(json: JsonObject): JsonObject? = obj(json, "current")
}
