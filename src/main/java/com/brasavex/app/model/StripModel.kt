package com.brasavex.app.model

/**
 * 把 JobView / AgentEntry / TodoItem 列表 derive 成注意力带的视图状态 [StripState]（纯函数，便于单测）。
 *
 * 优先级：
 *   1. 最后一个 running 的 agent → 显示其 label；
 *   2. 否则最后一个 running 的 job → 显示其 label；
 *   3. 否则第一条未完成的 todo → 「下一步：<content>」；
 *   4. 否则 hidden。
 *
 * hasTodo = todos 非空；todoDone = todos 中已完成数。
 */
object StripModel {

    /**
     * These fixed widths are subtracted in formAvail, so they must use the same units as pageWidth
     * and TextMetrics.
     */
    private const val CHEV_W = 20f
    private const val GAP_W = 9f
    private const val ICON_META_W = 86f
    private const val LEAD_W = 19f
    private const val STRIP_CHROME = 46f
    private const val TEXT_MIN_W = 150f

    fun derive(jobs: List<JobView>, agents: List<AgentEntry>, todos: List<TodoItem>): StripState {
        val todoDone = todos.count { it.done }
        // Counts are filled in before any branch, so even the hidden state carries them.
        val base = StripState(
            jobs = jobs.size,
            agents = agents.size,
            todoDone = todoDone,
            todoTotal = todos.size,
            hasTodo = todos.isNotEmpty(),
        )
        // 1. running agent 最优
        agents.lastOrNull { it.running }?.let { a ->
            return base.copy(visible = true, idle = false, text = a.label, runningText = a.label)
        }
        // 2. running job
        jobs.lastOrNull { it.running }?.let { j ->
            return base.copy(visible = true, idle = false, text = j.label, runningText = j.label)
        }
        // 3. 第一条未完成的 todo
        val next = todos.firstOrNull { !it.done }
        if (next != null) {
            val txt = "下一步：" + next.content
            return base.copy(visible = true, idle = true, text = txt, runningText = txt)
        }
        // 4. 皆空 → hidden
        return base.copy(visible = false)
    }

    /**
     * 按页面宽度与当前 state 选展示形态：
     *   - 文字放得下计数与待办都写词的剩余宽 → (Words, todo 词或 None)
     *   - 待办退为图标后剩余宽不小于 [TEXT_MIN_W] → (Words, Icon)
     *   - 否则计数也退为图标 → (Icons, Icon|None)
     * state 不可见时返回 (Words, None)。
     */
    fun form(pageWidth: Float, state: StripState): StripForm {
        if (!state.visible) return StripForm(CountsForm.Words, TodoForm.None) // 不显示，兜底
        val msgW = estimateWidth(state.text, 13f)
        val todos: TodoForm = if (state.hasTodo) TodoForm.Words else TodoForm.None

        // 1. 计数与待办都写词
        if (msgW <= formAvail(state, pageWidth, CountsForm.Words, todos)) {
            return StripForm(CountsForm.Words, todos)
        }
        // 2. 待办退成进度图标
        if (todos == TodoForm.Words &&
            formAvail(state, pageWidth, CountsForm.Words, TodoForm.Icon) >= TEXT_MIN_W
        ) {
            // At this step the message need not fit; only TEXT_MIN_W of width has to remain.
            return StripForm(CountsForm.Words, TodoForm.Icon)
        }
        // 3. 计数退为图标
        return StripForm(CountsForm.Icons, if (state.hasTodo) TodoForm.Icon else TodoForm.None)
    }

    /**
     * 给定形态下文字可用的宽 = pageWidth − 壳、前导、折叠把手与间隔 − 计数/待办区宽。
     * Icons 时计数区为固定宽 [ICON_META_W]；Words 时按真实文字宽度量，待办部分按 todo 形态追加。
     */
    private fun formAvail(state: StripState, pageWidth: Float, counts: CountsForm, todo: TodoForm): Float {
        val countsW = when (counts) {
            CountsForm.Icons -> ICON_META_W
            CountsForm.Words -> {
                estimateWidth("${state.jobs} 任务 · ${state.agents} 子代理", 12f) + when (todo) {
                    TodoForm.Words -> estimateWidth("${state.todoDone}/${state.todoTotal} 待办", 12f) + 12f
                    TodoForm.Icon -> estimateWidth("${state.todoDone}/${state.todoTotal}", 12f) + 29f
                    TodoForm.None -> 0f
                }
            }
        }
        // Example: pageWidth 400 in Icons form leaves 400 − 46 − 19 − 20 − 9 − 86 = 220. Narrow
        // pages give negative values.
        return pageWidth - STRIP_CHROME - LEAD_W - CHEV_W - GAP_W - countsW
    }

    /** 用 [TextMetrics] 度量文字在给定字号下的宽度。 */
    fun estimateWidth(text: String, fontSize: Float): Float = TextMetrics.width(text, fontSize)

    /**
     * 耗时显示为 `M:SS`（分钟不封顶）；<= 0 → "0:00"（以 ms 传入）。
     */
    fun fmtElapsed(ms: Long): String {
        if (ms <= 0) return "0:00"
        val total = ms / 1000
        val m = total / 60
        val s = total % 60
        // Example: 65432 ms is 65 s, giving "1:05". Minutes are uncapped, so 3600000 ms gives
        // "60:00".
        return "$m:" + (if (s < 10) "0$s" else s.toString())
    }

    /** 从 startedAt 到 now 的耗时；startedAt <= 0 时返回空串。 */
    fun elapsedOf(startedAt: Long, now: Long): String =
        if (startedAt <= 0L) "" else fmtElapsed(now - startedAt)
}
