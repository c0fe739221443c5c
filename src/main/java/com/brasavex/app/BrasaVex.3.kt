package com.brasavex.app

import com.brasavex.app.connection.ConnectionHandshake
import com.brasavex.app.files.WorkspaceFileActions
import com.brasavex.app.model.AppSettings
import com.brasavex.app.model.ConnStateUi
import com.brasavex.app.model.EffortPreference
import com.brasavex.app.net.GatewayAddress
import com.brasavex.app.net.GatewayHttp
import com.brasavex.app.net.Prefs
import com.brasavex.app.net.createGatewayHttp
import com.brasavex.app.net.createPrefs
import com.brasavex.app.net.createWsConnection
import com.brasavex.app.protocol.RpcClient
import com.brasavex.app.session.HistoryCache
import com.brasavex.app.session.SessionHistoryActions
import com.brasavex.app.session.SessionListCache
import com.brasavex.app.session.SessionStore
import com.brasavex.app.session.SkillActions
import com.brasavex.app.sync.SkCounter
import com.brasavex.app.sync.SkLock
import com.brasavex.app.sync.newUuidV4
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

object BrasaVex {
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    internal val store = SessionStore()
    internal lateinit var http: GatewayHttp
    private var prefsOverrideForTest: Prefs? = null
    // 全局 session 代次：退出登录时推进，用于判定异步任务启动时与回写时的会话是否一致。
    private val sessionEpoch = SkCounter(0L)
    // gwsid / logoutInProgress / epoch 一致读写的锁：跨线程 check-then-act 在此串行化。
    private val authLock = SkLock()
    // ensureInit 的初始化锁，防止多线程并发初始化。
    private val initLock = SkLock()
    @Volatile private var initialized = false
    // 退出在途标志，登录入口看见即拒绝。
    @Volatile internal var logoutInProgress = false
    // 登录根身份：随机 UUID，存 prefs。
    private var loginOwnerId: String? = null

    private var hostCwd: String = "~"
    private var skills: SkillActions? = null
    internal lateinit var history: SessionHistoryActions
    internal lateinit var handshake: ConnectionHandshake

    internal val _connState = MutableStateFlow<ConnStateUi>(ConnStateUi.NeedLogin)
    internal val _loginState = MutableStateFlow<LoginUi>(LoginUi.Idle)
    internal val _changePwd = MutableStateFlow<ChangePwdUi>(ChangePwdUi.Idle)
    internal val _latencyMs = MutableStateFlow<Int?>(null)

    private val _settings = MutableStateFlow(AppSettings())

    @Volatile internal var stopping = false
    @Volatile internal var gwsid: String? = null

    fun ensureInit() {
        initLock.run {
            if (initialized) return@run
            http = createGatewayHttp()
            // 生产用真实 Prefs；单测可预置 prefsOverrideForTest 注入内存实现
            val p = prefsOverrideForTest ?: createPrefs()
            EffortPreference.attach(p)
            GatewayAddress.load(p)
            prefs = p
            // 启动期从 prefs 读回 cookie，读失败按未登录处理
            val bootGwsid: String? = try { p.get("sk-gwsid") } catch (_: Throwable) { null }
            if (bootGwsid != null) gwsid = bootGwsid
            // 恢复已持久化的 owner_id（无则生成并落盘）
            if (bootGwsid != null) {
                // An absent or unreadable id is replaced by a fresh UUID written to prefs; if that
                // write throws, the id stays null.
                loginOwnerId = try { p.get("sk-login-owner-id") } catch (_: Throwable) { null }
                    ?: try { val fresh = newUuidV4(); p.commitAll(mapOf("sk-login-owner-id" to fresh), emptyList()); fresh } catch (_: Throwable) { null }
            }
            // ASR key 仅在缺失时写入
            val bootAsrKey = seedAsrKeyIfAbsent(try { p.get("sk-asr-key") } catch (_: Throwable) { null })

            rpc = RpcClient(
                createWsConnection(),
                ::process,
                { phase, code, detail ->
                    if (phase != RpcClient.Phase.Open) {
                        // -1 and "-" stand in for a missing code or detail in the log line only.
                        val httpCode = code ?: -1
                        val detailStr = detail ?: "-"
                        println("[SK] ws phase=$phase http=$httpCode err=$detailStr")
                        if (phase == RpcClient.Phase.Failed) {
                            logConn("连接失败：${detail ?: "-"}" +
                                (if (code != null) "（HTTP $code）" else ""))
                        }
                    }
                    // handshake is assigned only after this constructor returns; the lambda reads
                    // it each time it is invoked.
                    handshake.onPhase(phase, code, detail)
                },
            )
            handshake = ConnectionHandshake(
                rpc,
                { WS_URL },
                { gwsid },
                ::clearExpiredCredential,
                ::currentReqEpoch,
                { stopping },
                { hostCwd = it },
                { _connState.value = it },
                ::logConn,
            )
            files = WorkspaceFileActions(
                { method, params -> rpc.call(method, params) },
                http,
                ::isRpcOpen,
                { gwsid },
            )
            skills = SkillActions(
                { method, params -> rpc.call(method, params) },
                ::isRpcOpen,
            )
            store.forensic = { line -> logConn(line) }
            history = SessionHistoryActions(
                store,
                { method, params -> rpc.call(method, params) },
                ::isRpcOpen,
                { sid -> mergeHistory(sid) },
                ::logConn,
                { sessionEpoch.get() },
                ::hostCwd,
            )

            // Marked before the background tasks start, so anything they trigger that checks
            // initialized sees it true; a throw earlier in this block leaves it false and a later
            // call retries.
            initialized = true

            _settings.value = loadSettings(asrKeyPlain = bootAsrKey)
            scope.launch { bootSync(bootGwsid) }
            // 清掉残留的 mimo key 相关键（明文/密封/端点/用户），每步独立兜底。
            try { p.remove("sk-mimo-key") } catch (_: Throwable) {}
            try { p.remove("sk-mimo-key-sealed") } catch (_: Throwable) {}
            try { p.remove("sk-mimo-endpoint") } catch (_: Throwable) {}
            try { p.remove("sk-mimo-key-user") } catch (_: Throwable) {}

            scope.launch { reconnectSupervisor() }

            println("[SK] ensureInit done, savedGwsid=${bootGwsid != null}")
            // 无 gwsid → NeedLogin，等用户登录；有 gwsid → 启动重连。
            if (bootGwsid != null) {
                startReconnectLoop()
            } else {
                _connState.value = ConnStateUi.NeedLogin
            }
        }
    }

    fun login(username: String, password: String) {
        // A second tap while a login is running is ignored.
        if (_loginState.value == LoginUi.Loading) return
        ensureInit()
        // 退出在途即拒绝登录。
        if (logoutInProgress) {
            _loginState.value = LoginUi.Failure("正在退出登录，请稍后重试")
            return
        }
        // Captured before launching, so loginFlow can compare it with the live epoch and detect a
        // logout that happened meanwhile.
        val startedIn = sessionEpoch.get()
        val base = GATEWAY_BASE
        _loginState.value = LoginUi.Loading
        scope.launch {
            loginFlow(username, password, startedIn, base)
        }
    }

    /**
     * 退出登录：清缓存、清 gwsid、停止重连，其余在后台完成。
     */
    fun logout() {
        if (!initialized) return
        // 同一锁内占位并推进 epoch，重复退出直接丢弃。
        val accepted = authLock.withLock {
            if (logoutInProgress) return@withLock false
            logoutInProgress = true
            sessionEpoch.incrementAndGet()
            true
        }
        if (!accepted) return
        // 每步独立兜底，单步异常不影响退出。
        try { HistoryCache.clear() } catch (_: Throwable) {}
        try { SessionListCache.clear() } catch (_: Throwable) {}
        // Taken before gwsid is cleared so logoutFlow still has the cookie it needs.
        val oldGwsid = gwsid
        val base = GATEWAY_BASE
        gwsid = null
        stopping = true
        scope.launch {
            logoutFlow(oldGwsid, base)
        }
    }

    /**
     * 改密码：需已登录；在锁内抓取当前账号快照，后台完成。
     */
    fun changePassword(oldPassword: String, newPassword: String) {
        if (!initialized) return
        if (_changePwd.value is ChangePwdUi.Loading) return
        // The cookie in use now is passed along, so the flow keeps using it even if gwsid changes
        // afterwards.
        val capturedGwsid = gwsid
        if (capturedGwsid.isNullOrEmpty()) {
            _changePwd.value = ChangePwdUi.Failed("未登录")
            return
        }
        // Read under authLock so epoch, owner id, gwsid and logoutInProgress come from one
        // consistent moment.
        val op = authLock.withLock { AccountOperation.capture { accountNow() } }
        _changePwd.value = ChangePwdUi.Loading
        scope.launch {
            changePasswordFlow(op, capturedGwsid, oldPassword, newPassword)
        }
    }

    /** 供 UI 关闭改密弹窗时把非 Loading 状态复位成 Idle。 */
    fun clearChangePwdState() {
        // A running request keeps Loading so its result is not lost when the dialog closes.
        if (_changePwd.value !is ChangePwdUi.Loading) _changePwd.value = ChangePwdUi.Idle
    }

    /**
     * 仅当未在退出且 gwsid 仍是触发时的同一 cookie 时清理登录态；返回是否已清理。
     */
    internal fun clearExpiredCredential(expected: String): Boolean = authLock.withLock {
        // Clears only if the cookie is still the one that was reported expired; a stale report
        // after a newer login or during logout returns false and changes nothing.
        if (!logoutInProgress && gwsid == expected) {
            gwsid = null
            resetStore()
            try { HistoryCache.clear() } catch (_: Throwable) {}
            try { SessionListCache.clear() } catch (_: Throwable) {}
            _latencyMs.value = null
            _loginState.value = LoginUi.Failure("登录已失效，请重新登录")
            val cleared = try {
                prefs.commitAll(emptyMap(), listOf("sk-gwsid", "sk-login-owner-id"))
                true
            } catch (_: Throwable) {
                false
            }
            // A failed prefs removal would bring the cookie back on next start, so the message
            // asks the user to clear app data instead.
            if (!cleared) {
                _loginState.value = LoginUi.Failure("无法清除本地登录凭证，请在系统设置中清除应用数据")
            }
            return@withLock true
        }
        false
    }

    /** 当前账号身份快照。 */
    internal fun accountNow() = AccountNow(
        sessionEpoch.get(),
        loginOwnerId,
        gwsid,
        logoutInProgress,
    )

    /** 经 verify 按当前账号校验 operation 后执行 block。 */
    internal fun <T> AccountOperation.verified(block: () -> T): T =
        verify(this, authLock, ::accountNow, block)

}
