/*
 * Holds the chosen reasoning tier in a state flow and saves its name through Prefs. When sync or
 * select sends a request through the caller's call function, it turns the tier into an effort id
 * for the session's model. Each session's last sent id is kept in memory so sync can skip repeats.
 */
package com.brasavex.app.model

import com.brasavex.app.net.Prefs
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * 推理强度偏好：持久化所选档位，并把它对应的 effort 应用到会话。
 */
object EffortPreference {

    const val KEY = "sk-effort"
    /**
     * Null until attach runs, so set skips saving because of the safe call.
     */
    private var prefs: Prefs? = null

    // 默认为 EffortTier.DEFAULT，由 attach 用持久值覆盖。
    private val _tier = MutableStateFlow(EffortTier.DEFAULT)
    val tier: StateFlow<EffortTier> = _tier

    /** 会话已应用的 effort（sid -> 上次成功应用的 effort），仅存于内存。 */
    private val applied = mutableMapOf<String, String?>()

    /** 绑定持久化存储并读取已保存的档位；读取失败时回落到默认。 */
    fun attach(p: Prefs) {
        prefs = p
        // A read that throws, or returns null or an unknown name, leaves the tier at Default via
        // EffortTier.of.
        _tier.value = EffortTier.of(runCatching { p.get(KEY) }.getOrNull())
        println("[SK] effort pref tier=${_tier.value.name}")
    }

    /** 更新档位并持久化；保存失败被忽略。 */
    fun set(next: EffortTier) {
        _tier.value = next
        // The in-memory tier changes even if saving fails, and the next attach then reads the
        // older stored value.
        runCatching { prefs?.put(KEY, next.name) }
        println("[SK] effort pref saved tier=${next.name}")
    }

    /** 记录某会话已应用的 effort。 */
    fun note(sid: String, effort: String?) {
        applied[sid] = effort
    }

    /** 指定 provider/model 公布的 effort 档位（未找到该 model 时为空）。 */
    fun effortsOf(catalog: ModelCatalog, provider: String, model: String): List<Pair<String, String>> =
        catalog.groups.asSequence()
            .flatMap { it.models.asSequence() }
            .firstOrNull { it.provider == provider && it.model == model }
            ?.efforts ?: emptyList()

    /** 当前档位的显示标签。 */
    fun chipLabel(): String = _tier.value.label

    /**
     * 让指定会话的 effort 与 [tier] 对齐。已应用且与服务端当前值一致时跳过；
     * 失败只记录日志，不抛出。
     */
    suspend fun sync(
        sid: String,
        provider: String,
        model: String,
        catalog: ModelCatalog,
        call: suspend (JsonObject) -> JsonObject,
    ) {
        val chosen = EffortMap.idFor(_tier.value, effortsOf(catalog, provider, model))
        val current = catalog.currentEffort
        // Skips only when this session's last applied id equals the choice and the catalog's
        // current effort doesn't differ; applied high, chosen high, current low still resends. An
        // unnoted session reads as null, so a null choice is skipped for it.
        if (applied[sid] == chosen && (chosen == null ||
                current == null || current == chosen)) return
        runCatching {
            call(params(sid, provider, model, chosen))
            // Recorded only after the call returns, so a failed request leaves the old entry and
            // the next sync tries again.
            applied[sid] = chosen
            println("[SK] effort apply sid=${sid.take(8)} tier=${_tier.value.name}" +
                " effort=${chosen ?: "-"}")
        }.onFailure {
            println("[SK] effort apply failed ${it::class.simpleName} ${it.message}")
        }
    }

    /**
     * 选择模型时带上当前档位的 effort 发出请求，并记录为已应用；异常直接抛给调用方。
     */
    suspend fun select(
        sid: String,
        provider: String,
        model: String,
        catalog: ModelCatalog,
        call: suspend (JsonObject) -> JsonObject,
    ): JsonObject {
        val chosen = EffortMap.idFor(_tier.value, effortsOf(catalog, provider, model))
        val ret = call(params(sid, provider, model, chosen))
        applied[sid] = chosen
        println("[SK] effort apply sid=${sid.take(8)} tier=${_tier.value.name} effort=${chosen ?: "-"} (route)")
        return ret
    }

    // effort 为 null 时不带 reasoningEffort 字段。
    private fun params(sid: String, provider: String, model: String, effort: String?): JsonObject =
        buildJsonObject {
            put("sessionId", sid)
            put("provider", provider)
            put("model", model)
            if (effort != null) put("reasoningEffort", effort)
        }
}
