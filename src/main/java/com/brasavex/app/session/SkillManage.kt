package com.brasavex.app.session

import com.brasavex.app.protocol.arr
import com.brasavex.app.protocol.bln
import com.brasavex.app.protocol.obj
import com.brasavex.app.protocol.str
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

// Group order fixed: workspace > global > builtin.
val SKILL_GROUP_ORDER = listOf("workspace", "global", "builtin")

val SKILL_GROUP_LABELS = mapOf("workspace" to "工作区", "global" to "全局", "builtin" to "内置")

/** Parse the skill catalog response (unknown fields ignored; removed rows excluded). */
fun parseSkillCatalog(res: JsonObject): SkillCatalog {
    // Rows flagged removed are dropped before the name check, and rows with no name are dropped
    // too, so neither appears in any fallback count.
    val rows = (res.arr("skills") ?: emptyList()).mapNotNull { o ->
        if (o.bln("removed") == true) return@mapNotNull null
        val name = o.str("name") ?: return@mapNotNull null
        // Missing fields get defaults: source "global", enabled true, ghost false. Rank is read as
        // a string, so a missing or non-numeric rank becomes 500.
        SkillCatalogRow(
            name = name,
            description = o.str("description") ?: "",
            source = o.str("source") ?: "global",
            root = o.str("root") ?: "",
            path = o.str("path") ?: "",
            rank = o.str("rank")?.toIntOrNull() ?: 500,
            enabled = o.bln("enabled") ?: true,
            ghost = o.bln("ghost") ?: false,
            shadowed = o.obj("shadowedBy") != null,
            firstSeenAt = o.str("firstSeenAt"),
        )
    }
    val counts = res.obj("counts")
    // Each server count is used when present and numeric; otherwise only that count falls back to
    // the parsed rows. For example, counts without "ghosts" gives the number of rows with ghost
    // set.
    return SkillCatalog(
        rows = rows,
        total = counts?.let { it.str("total")?.toIntOrNull() } ?: rows.size,
        enabledCount = counts?.let { it.str("enabled")?.toIntOrNull() } ?: rows.count { it.enabled },
        ghosts = counts?.let { it.str("ghosts")?.toIntOrNull() } ?: rows.count { it.ghost },
    )
}

/** Parse the skill list response; entries without a name are skipped. */
fun parseSkillList(res: JsonObject): List<SkillListEntry> =
    (res.arr("skills") ?: emptyList()).mapNotNull { o ->
        SkillListEntry(
            name = o.str("name") ?: return@mapNotNull null,
            description = o.str("description") ?: "",
            whenToUse = o.str("whenToUse"),
            modelInvocable = o.bln("modelInvocable") ?: true,
        )
    }

/**
 * Feature gate:
 * - catalog ok == FULL; catalog unrecognized but list ok == LIST;
 * - both unrecognized == NONE.
 */
fun classifySkillCap(catalogOk: Boolean, listOk: Boolean): SkillCap =
    if (catalogOk) SkillCap.FULL else if (listOk) SkillCap.LIST else SkillCap.NONE

/** Effective = enabled && !shadowed && !ghost. */
fun skillRowEffective(r: SkillCatalogRow): Boolean = r.enabled && !r.shadowed && !r.ghost

/** Target spec: global == "global", workspace == "workspace:<cwd>". */
fun skillUploadTarget(workspace: Boolean, cwd: String): String = if (workspace) "workspace:$cwd" else "global"

/** Failure reasons: the `errors` field may be a string or a string array. */
fun JsonObject.errorLines(): List<String> {
    // An absent field, or a JSON null, yields an empty list. Object or array elements inside the
    // array are skipped.
    val e = this["errors"] ?: return emptyList()
    return when (e) {
        is JsonPrimitive -> listOfNotNull(e.contentOrNull)
        is JsonArray -> e.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
        else -> emptyList()
    }
}
