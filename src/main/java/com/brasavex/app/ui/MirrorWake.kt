package com.brasavex.app.ui

import com.brasavex.app.BrasaVex
import com.brasavex.app.model.MessageItem
import com.brasavex.app.model.SystemLevel
import com.brasavex.app.model.ToolState
import com.brasavex.app.platform.TaskNotifyState
import com.brasavex.app.platform.TaskPhase
import com.brasavex.app.platform.ensureNotificationPermission
import com.brasavex.app.platform.updateTaskNotification
import com.tencent.kuikly.core.coroutines.launch
import com.tencent.kuikly.core.timer.setTimeout
import kotlinx.coroutines.delay

// animMs 回绕上限，防 Int 溢出。
const val ANIM_WRAP_MS = 1_000_000

// Mirror 调度常量。
const val PULSE_MS = 16                // 动画 pulse 间隔(~60Hz，liteMotion 下降到 33ms)

const val MIRROR_MS = 125              // 运行中的 mirror tick 间隔
const val MIRROR_IDLE_MS = 400         // 空闲时的 mirror tick 间隔
const val BOOT_MIRROR_MS = 60          // 启动窗口内的 mirror tick 间隔
// 启动加速窗口(毫秒)：页面启动后、聊天尚未显示时，在此窗口内用 BOOT_MIRROR_MS 快拍。
const val BOOT_FAST_WINDOW_MS = 3_000L
// 收到唤醒信号(requestMirror)后的 mirror tick 间隔；watchdog 重排也用它。
const val MIRROR_WAKE_FLOOR_MS = 80

const val MATRIX_CELL_MS = 125           // matrixPhase 每格对应的 animMs
fun pulseIntervalMs(lite: Boolean): Int = if (lite) 33 else PULSE_MS

/** mirror tick 下次延迟：运行中→MIRROR_MS；被唤醒→MIRROR_WAKE_FLOOR_MS；
 *  启动窗口内→BOOT_MIRROR_MS；其余→MIRROR_IDLE_MS。 */
internal fun mirrorNextDelay(running: Boolean, woke: Boolean, booting: Boolean): Int = when {
    // Running wins over a wake, so a wake while running still waits MIRROR_MS (125), not the
    // shorter 80ms floor.
    running -> MIRROR_MS
    woke -> MIRROR_WAKE_FLOOR_MS
    booting -> BOOT_MIRROR_MS
    else -> MIRROR_IDLE_MS
}

/** pulse 续期决策：运行中→按档返回间隔；否则返回 null(停止续期)。 */
internal fun pulseNextDelay(running: Boolean, lite: Boolean): Int? =
    if (running) pulseIntervalMs(lite) else null

/** watchdog 卡死判定：mirror tick 自上次采样起无进展即卡死；
 *  pulse tick 无进展只在运行中才算卡死。 */
internal fun wdStalled(lastMirror: Int, mirrorTicks: Int, lastPulse: Int, pulseTicks: Int,
                       runningNow: Boolean): Boolean =
    mirrorTicks == lastMirror || (runningNow && pulseTicks == lastPulse)

fun MainPage.startPulse() {
    pageAlive = true
    // collect 只装一次。
    if (wakeJob == null) {
        wakeJob = lifecycleScope.launch {
            // 这些流一有变化就请求下一次 mirror tick。
            launch { BrasaVex.chat.collect { requestMirror() } }
            launch { BrasaVex.connState.collect { requestMirror() } }
            launch { BrasaVex.questions.collect { requestMirror() } }
            // Voice events go straight to the UI thread instead of waking mirror.
            launch { BrasaVex.voiceUi.collect { ev -> postToUi { applyVoiceUi(ev) } } }
        }
    }
    if (!loopsStarted) {
        loopsStarted = true
        scheduleMirror(0)
        // watchdog：每 4s 检查 mirror tick(mirrorTicks) 与 pulse tick(pulseTicks) 是否前进；
        // 卡住则打印诊断行。若 mirror tick 已排却未执行(mirrorTickPending 仍为 true)，
        // 则在 UI 线程清除标记并重新排程。
        lifecycleScope.launch {
            // Starting at -1 means the first check never matches a non-negative counter, so it
            // never reports a stall.
            var lastMirror = -1
            var lastPulse = -1
            while (pageAlive) {
                delay(4_000)
                val runningNow = isRunning || hasRunningTool()
                // 先打诊断再重排：诊断行里的 pending 字段要在清除之前读取。
                if (wdStalled(lastMirror, mirrorTicks, lastPulse, pulseTicks, runningNow)) {
                    println(
                        "[SK] wd STALLED stage=$mirrorStage mirrorTicks=$mirrorTicks " +
                            "pulseTicks=$pulseTicks running=$isRunning phase=$phase " +
                            "pending=$mirrorTickPending"
                    )
                    if (mirrorTickPending) {
                        // mirrorTickPending 只在 UI 线程上改写。
                        postToUi {
                            // This rechecks the flag because the queued tick may have run between
                            // the post and now.
                            if (pageAlive && mirrorTickPending) {
                                mirrorTickPending = false
                                println("[SK] wd REARM ticks=${mirrorTicks}")
                                scheduleMirror(MIRROR_WAKE_FLOOR_MS)
                            }
                        }
                    }
                }
                // The counters are sampled after the check, so the next round compares against
                // them.
                lastMirror = mirrorTicks
                lastPulse = pulseTicks
            }
        }
    }
}

/** 单点调度 mirror()：mirrorTickPending 保证同一时刻至多一条 tick 在排。
 *  mirror 抛异常时只在连续异常的首次打印诊断，之后照常续期。 */
fun MainPage.scheduleMirror(delayMs: Int) {
    if (!pageAlive) return
    // The pending check comes before the flag is set, so at most one tick is ever queued; extra
    // calls while one waits do nothing.
    if (mirrorTickPending) return
    mirrorTickPending = true
    // A watchdog rearm schedules a newer tick; the one it replaced then ends here, so one chain runs.
    val serial = ++mirrorTickSerial
    setTimeout(pagerId, delayMs) {
        if (serial != mirrorTickSerial) return@setTimeout
        // Clearing the flag here keeps it from staying true after the page dies, which would block
        // any later schedule.
        if (!pageAlive) {
            mirrorTickPending = false
            return@setTimeout
        }
        // 阶段标记，供 watchdog 诊断行读取。
        mirrorStage = "enter"
        try {
            mirror()
            mirrorTicks++
            mirrorStage = "idle"
            mirrorThrewPrev = false
        } catch (e: Exception) {
            mirrorStage = "threw"
            if (!mirrorThrewPrev) {
                // 只打印连续异常中的第一次，避免日志刷屏。
                println("[SK] mirror threw: ${e::class.simpleName}: ${e.message}\n" +
                    e.stackTraceToString().lineSequence().take(6).joinToString("\n"))
            }
            mirrorThrewPrev = true
        }
        // 下次延迟：运行中 MIRROR_MS；被唤醒 MIRROR_WAKE_FLOOR_MS；启动窗口内 BOOT_MIRROR_MS；
        // 其余 MIRROR_IDLE_MS。
        val woke = mirrorWake.tryReceive().isSuccess
        // The fast boot rate applies only before the chat is revealed and within the first 3000ms
        // after page start.
        val booting = !chatRevealed && BrasaVex.nowMs() - pageStartedAt < BOOT_FAST_WINDOW_MS
        val next = mirrorNextDelay(isRunning || hasRunningTool(), woke, booting)
        // The flag must be cleared before rescheduling, or the guard in scheduleMirror would
        // return and the tick chain would stop for good.
        mirrorTickPending = false
        scheduleMirror(next)
    }
}

/** 投递唤醒信号，下一次 mirror tick 后改用较短的延迟。trySend 不挂起。 */
fun MainPage.requestMirror() {
    if (!pageAlive) return
    mirrorWake.trySend(Unit)
}

/** 把 block 投递到 UI 线程执行；页面已销毁则丢弃。 */
fun MainPage.postToUi(block: () -> Unit) {
    if (!pageAlive) return
    setTimeout(pagerId, 0) { if (pageAlive) block() }
}

/** 动画 pulse：只在运行中链式续期；停止运行时清除 pulseChained 并断链。 */
fun MainPage.schedulePulse() {
    if (!pageAlive) return
    // liteMotion 下间隔从 16ms 降到 33ms。
    val step = pulseIntervalMs(liteMotion)
    setTimeout(pagerId, step) {
        if (!pageAlive) return@setTimeout
        val running = isRunning || hasRunningTool()
        if (running) {
            try {
                if (clockPauseTicks > 0) {
                    clockPauseTicks--   // 暂停中：动画时钟不推进
                } else {
                    // For example, 999_990 + 16 gives 1_000_006, which wraps to 6. matrixPhase
                    // then drops from 7999 to 0.
                    animMs = (animMs + step) % ANIM_WRAP_MS   // 回绕防 Int 溢出
                    // 只在跨格时写 matrixPhase。
                    val mx = animMs / MATRIX_CELL_MS
                    if (mx != matrixPhase) matrixPhase = mx
                }
                pulseTicks++
            } catch (_: Exception) {}
            schedulePulse()
        } else {
            pulseChained = false
        }
    }
}

/** 读取运行中工具的缓存标记。 */
fun MainPage.hasRunningTool(): Boolean = runningToolsPresent

/** 按当前会话状态同步任务通知：待回答问题→Waiting；运行中→Running；
 *  上次为 Running/Waiting 且已停止→Done/Failed；其余不显示。
 *  phase 为 2 时首次申请通知权限。 */
fun MainPage.syncTaskNotification() {
    if (phase == 2 && !notifyPermissionAsked) {
        notifyPermissionAsked = true
        ensureNotificationPermission()
    }
    val sid = BrasaVex.currentSession.value
    val log = sid?.let { BrasaVex.chat.value[it] }
    // Resetting lastNotifyPhase means a later stop shows no Done or Failed for this session.
    if (phase != 2 || sid == null || log == null) {
        lastNotifyPhase = null
        updateTaskNotification(null)
        return
    }
    // A blank title falls back to the first 12 characters of the session id.
    val title = log.title.takeIf { it.isNotBlank() } ?: sid.take(12)
    val question = BrasaVex.questions.value[sid]
    // The list is read from the end, so this names the most recent running tool.
    val runningTool = log.items.asReversed()
        .firstOrNull { it is MessageItem.Tool && it.call.state == ToolState.Running }
        ?.let { (it as MessageItem.Tool).call.name }
    val running = isRunning || hasRunningTool()
    val next: TaskNotifyState? = when {
        // A pending question takes priority over the running state.
        question != null -> TaskNotifyState(
            sid, title, TaskPhase.Waiting,
            question.questions.firstOrNull()?.text ?: "\u6709\u5f85\u56de\u7b54\u7684\u95ee\u9898"
        )
        running -> TaskNotifyState(
            sid, title, TaskPhase.Running,
            runningTool?.let { "\u6b63\u5728\u6267\u884c $it" } ?: "\u6b63\u5728\u751f\u6210\u56de\u590d"
        )
        // Done or Failed is shown only right after Running or Waiting. The next call then sees
        // Done or Failed here and leaves that notification up.
        lastNotifyPhase != TaskPhase.Running && lastNotifyPhase != TaskPhase.Waiting -> return
        else -> {
            // 回合结束：末条为错误级系统消息则视为失败，摘要取其首行；否则取最后一条助手回复首行。
            val tail = log.items.lastOrNull()
            val failed = tail is MessageItem.System && tail.level == SystemLevel.Error
            // Checking tail again lets the compiler smart-cast it to System.
            val detail = if (failed && tail is MessageItem.System) {
                (tail.text.lineSequence().firstOrNull() ?: "").take(80)
            } else {
                (log.items.asReversed().firstOrNull { it is MessageItem.Assistant }
                    ?.let { (it as MessageItem.Assistant).text.lineSequence().firstOrNull() } ?: "").take(80)
            }
            TaskNotifyState(
                sid, title, if (failed) TaskPhase.Failed else TaskPhase.Done,
                detail.ifBlank { if (failed) "\u56de\u5408\u5931\u8d25" else "\u56de\u5408\u5df2\u7ed3\u675f" }
            )
        }
    }
    lastNotifyPhase = next?.phase
    updateTaskNotification(next)
}
