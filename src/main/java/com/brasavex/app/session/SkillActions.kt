package com.brasavex.app.session

import com.brasavex.app.protocol.RpcException
import com.brasavex.app.protocol.str
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.util.concurrent.CancellationException

/**
 * 技能的 RPC 域：catalog 探测 + list 回退 + upload 推送。
 *
 * 它不持有连接，而是经回调拿到「当前是否就绪」与「RPC 发请求」两项能力。
 *
 * 探测顺序（FULL > LIST > NONE）：
 *   1) 探 `skill/catalog` → 成功即 FULL（拿全量 rows）。
 *   2) catalog 不可用 → 再探 `skill/list` 拿技能列表。
 *   3) 都失败 → 把 catalogError + listError 都留给 UI 友好提示。
 * 仅用「方法探测是否报错」判断 cap。
 */
class SkillActions(
  /** RPC 发请求入口。 */
  private val call: suspend (String, JsonObject) -> JsonObject,
  /** 当前是否已就绪。false 则所有操作一律返回「未连接」型错误。 */
  private val isReady: () -> Boolean,
) {

  /** 探测结果快照：UI 据此决定展示 catalog 列表 / skill/list 回退列表 / 错误提示。 */
  data class Snapshot(
    val cap: SkillCap,
    val catalog: SkillCatalog?,      // cap=FULL 时存在
    val entries: List<SkillListEntry>, // catalog 不可用回退到 skill/list 时的结果
    val catalogError: String?,       // catalog 不可用时的友好提示（用户可读）
    val listError: String?,          // list 也失败时的友好提示（用户可读）
  )

  /**
   * 升级链探测。
   * - 任一探测报错只记友好提示、不抛出（取消除外）。
   */
  suspend fun probe(sessionId: String): Snapshot {
    /**
     * Both errors are filled so every UI slot shows the same not-connected hint.
     */
    if (!isReady()) {
      return Snapshot(SkillCap.NONE, null, emptyList(), "未连接", "未连接")
    }
    // 1) catalog：成功且形状可解析 → FULL
    var catalog: SkillCatalog? = null
    var catalogError: String? = null
    try {
      // A blank sessionId is left out, so the catalog is still probed with no active session.
      val params = buildJsonObject { if (sessionId.isNotBlank()) put("sessionId", sessionId) }
      catalog = parseSkillCatalog(call("skill/catalog", params))
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      catalogError = friendlyError("skill/catalog", e)
    }
    /**
     * If parsing gives null without throwing, catalogError stays null and the list fallback still
     * runs.
     */
    if (catalog != null) {
      println("[SK] skill/catalog ok rows=${catalog.rows.size} total=${catalog.total}")
      return Snapshot(SkillCap.FULL, catalog, emptyList(), null, null)
    }
    // 2) catalog 不可用 → list 回退
    //    无当前会话时不发 list 请求，直接记无会话提示
    var entries = emptyList<SkillListEntry>()
    var listError: String? = null
    /**
     * The list needs a session, so no request is sent. The hint still counts as a list failure.
     */
    if (sessionId.isBlank()) {
      listError = "无活跃会话"
    } else {
      try {
        val params = buildJsonObject { put("sessionId", sessionId) }
        entries = parseSkillList(call("skill/list", params))
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        listError = friendlyError("skill/list", e)
      }
    }
    /**
     * catalogOk is always false here because a parsed catalog returned earlier.
     */
    val cap = classifySkillCap(catalogOk = false, listOk = listError == null)
    println("[SK] skill probe: cap=$cap listError=${listError ?: "-"}")
    return Snapshot(cap, null, entries, catalogError, listError)
  }

  /**
   * 推一个技能包 zip（zipBase64）。返回 null=成功，非 null=用户可读错误（不抛）。
   */
  suspend fun upload(target: String, zipBase64: String, overwrite: Boolean): String? {
    if (!isReady()) return "未连接"
    try {
      val params = buildJsonObject {
        put("target", target)
        put("zipBase64", zipBase64)
        // The key is sent only when true and is otherwise absent.
        if (overwrite) put("overwrite", true)
      }
      call("skill/upload", params)
      println("[SK] skill/upload ok target=$target")
      return null
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      return friendlyError("skill/upload", e)
    }
  }

  /**
   * 把任意异常翻成用户提示。RpcException 附带 details 中的 stage 与 errorLines 摘要。
   */
  private fun friendlyError(method: String, e: Exception): String = buildString {
    // Example: "skill/upload: msg（stage） a；b".
    append(method).append(": ")
    when (e) {
      is RpcException -> {
        append(e.message)
        e.details?.let { d ->
          val stage = d.str("stage")
          if (stage != null) append("（").append(stage).append("）")
          val lines = d.errorLines()
          if (lines.isNotEmpty()) append(" ").append(lines.joinToString("；"))
        }
      }
      else -> append(e.message ?: "请求失败")
    }
  }
}
