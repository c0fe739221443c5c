/*
 * Holds the reactive state of a bottom sheet that runs in one of two modes: menu, a list where a
 * pick closes the sheet, or prompt, an optional input with a confirm action. Opening a mode stores
 * one callback, and pick or submit claim the shared action owner as "sheet" before running it.
 * tick then mirrors BrasaVex.action into busy and error, closing the sheet on Done. In both cases,
 * and on Failed, it consumes the action. close clears callbacks and the menu extension fields.
 */
package com.brasavex.app.ui

import com.brasavex.app.ActionUi
import com.brasavex.app.BrasaVex
import com.tencent.kuikly.core.base.PagerScope
import com.tencent.kuikly.core.base.ViewRef
import com.tencent.kuikly.core.reactive.collection.ObservableList
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.reactive.handler.observableList
import com.tencent.kuikly.core.views.InputView

/** 底部 Sheet 的模型 + 全部交互方法。 */
class SheetUi(private val scope: PagerScope) {

    /**
     * The owner tag passed to claimActionOwner; tick only reacts to Busy, Done and Failed when the
     * current owner equals this value.
     */
    companion object {
        /** 应用内 action 的归属标签 */
        const val OWNER = "sheet"
    }

    var open: Boolean by scope.observable(false)
    var title: String by scope.observable("")
    var subtitle: String by scope.observable("")
    var items: ObservableList<SheetItem> by observableList()
    var inputVisible: Boolean by scope.observable(false)
    var inputPlaceholder: String by scope.observable("")
    var danger: Boolean by scope.observable(false)
    var busy: Boolean by scope.observable(false)
    var error: String by scope.observable("")

    // === 扩展态（菜单用）===
    var kind: String by scope.observable("")
    var anchor: String by scope.observable("")
    var pill: String by scope.observable("")
    var subtitle2: String by scope.observable("")    // 第二行副标题（menu 的 detail）
    var segments: ObservableList<Pair<Float, Long>> by observableList()
    var dynItems: ObservableList<SheetItem> by observableList()

    var inputValue: String by scope.observable("")   // 输入框内容
    var confirmLabel: String by scope.observable("")  // prompt 态确认按钮文案

    /** InputView ref：关闭时清空输入框用，仅 ref，不渲染 */
    var inputRef: ViewRef<InputView>? = null

    /**
     * Each of menu and prompt sets one of these callbacks and nulls the other, and close nulls
     * both, so pick or submit on a closed sheet does nothing.
     */
    private var onItem: ((String) -> Unit)? = null
    private var onSubmit: (() -> Unit)? = null

    /** 列表态：选项 → [onPick]（点选即关闭） */
    fun menu(
        title: String,
        subtitle: String,
        entries: List<SheetItem>,
        kind: String = "",
        anchor: String = "",
        pill: String = "",
        segments: List<Pair<Float, Long>> = emptyList(),
        detail: String = "",
        onPick: (String) -> Unit,
    ) {
        // prepare resets danger to false and menu never sets it again, so a menu is never shown in
        // danger style.
        prepare(title, subtitle)
        this.kind = kind
        this.anchor = anchor
        this.pill = pill
        this.subtitle2 = detail
        this.segments.clear()
        this.segments.addAll(segments)
        items.clear()
        items.addAll(entries)
        inputVisible = false
        confirmLabel = ""
        onItem = onPick
        onSubmit = null
        open = true
    }

    /** 提交态：可带输入框的确认弹层 */
    fun prompt(
        title: String,
        subtitle: String,
        placeholder: String,
        initial: String,
        confirm: String,
        danger: Boolean,
        withInput: Boolean = true,
        onSubmit: () -> Unit,
    ) {
        // The menu extension fields are not touched here; only close clears them, so a prompt
        // opened straight after a menu keeps its kind, anchor, pill and segments.
        prepare(title, subtitle)
        items.clear()
        inputVisible = withInput
        inputPlaceholder = placeholder
        inputValue = initial
        this.confirmLabel = confirm
        // This must come after prepare, which resets danger to false.
        this.danger = danger
        onItem = null
        this.onSubmit = onSubmit
        open = true
    }

    /** 重置标题与错误/忙碌/危险态 */
    private fun prepare(title: String, subtitle: String) {
        this.title = title
        this.subtitle = subtitle
        error = ""
        busy = false
        danger = false
    }

    /**
     * Title, items, error and busy are left as they are; the next menu or prompt call resets them
     * through prepare.
     */
    fun close() {
        open = false
        kind = ""
        anchor = ""
        pill = ""
        subtitle2 = ""
        segments.clear()
        onItem = null
        onSubmit = null
        // 清空输入框中的草稿
        inputRef?.let { ref -> ref.view?.setText("") }
    }

    /** 选中列表项：关闭 Sheet，认领 action 后回调 */
    fun pick(id: String) {
        // The handler is captured first because close nulls onItem.
        val handler = onItem ?: return
        close()
        claim()
        handler(id)
    }

    /** 提交态：忙碌时忽略；清旧 error → claim → onSubmit */
    fun submit() {
        // busy is true only while tick sees an action owned by this sheet, so repeated confirms
        // during that action are dropped.
        if (busy) return
        error = ""
        val callback = onSubmit ?: return
        // Claiming before the callback lets any action the callback starts be attributed to this
        // sheet in tick.
        claim()
        callback()
    }

    private fun claim() {
        BrasaVex.claimActionOwner(OWNER)
    }

    /** 按本 Sheet 认领的 action 状态更新忙碌/错误态，成功时自关闭并吸收本次 action。 */
    fun tick() {
        val owner = BrasaVex.actionOwner()
        when (val a = BrasaVex.action.value) {
            is ActionUi.Busy -> if (owner == OWNER) busy = true
            is ActionUi.Done -> if (owner == OWNER) {
                busy = false
                if (open) close()
                BrasaVex.consumeAction()
            }
            is ActionUi.Failed -> if (owner == OWNER) {
                busy = false
                // The message is shown only while the sheet is open; the failed action is consumed
                // even when closed.
                if (open) error = a.message
                BrasaVex.consumeAction()
            }
            // Clears a busy flag left over after another owner claimed the action, since the
            // branches above ignore foreign owners.
            ActionUi.Idle -> if (busy && owner != OWNER) busy = false
        }
    }
}
