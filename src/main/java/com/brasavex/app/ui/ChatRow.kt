package com.brasavex.app.ui

import com.brasavex.app.model.Attachment
import com.brasavex.app.model.MessageItem
import com.brasavex.app.model.PresentedFile
import com.brasavex.app.model.ProcessSlot
import com.brasavex.app.model.ToolCall
import com.tencent.kuikly.core.base.PagerScope
import com.tencent.kuikly.core.reactive.collection.ObservableList
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.reactive.handler.observableList

/**
 * One conversation row plus the observable state its live stream writes to.
 *
 * Every content field is a Kuikly `observable` prop, so a content change touches only the
 * views bound to that field. All variants share this one class and are told apart by [kind].
 */
class ChatRow(
    private val scope: PagerScope,
    /** Stable identity of the row. */
    val id: String,
    val kind: Kind,
) {
    enum class Kind { User, Assistant, Tool, System, Injected }

    // User
    var text: String by scope.observable("")
    var attachments: List<Attachment> by scope.observable(emptyList())

    // Assistant
    var reasoning: String by scope.observable("")
    var running: Boolean by scope.observable(false)
    var error: String by scope.observable("")
    var time: Long by scope.observable(0L)
    var turnMs: Long by scope.observable(0L)
    var feedback: String by scope.observable("")
    var systemInfo: Boolean by scope.observable(false) // System level == Info

    // Tool
    var tool: ToolCall? by scope.observable(null)

    var process: ProcessSlot? by scope.observable(null)
    var toolArgsLine: String by scope.observable("")
    /** Paths this turn produced. */
    var produced: List<String> by scope.observable(emptyList())
    /** Files delivered by this turn, one inner list per card. */
    var presentCards: List<List<PresentedFile>> by scope.observable(emptyList())
    var inlinePresent: Boolean by scope.observable(false)
    var presentHoisted: Boolean by scope.observable(false)
    var closing: Boolean by scope.observable(false)
    var badge: String by scope.observable("")
    var label: String by scope.observable("")
    var sourceLabel: String by scope.observable("")
    var pending: Boolean by scope.observable(false)

    /**
     * Not observable, so assigning it never triggers a view update.
     */
    var lastFilled: MessageItem? = null

    /**
     * The assistant body's stable markdown block slots, one per block. See [MdSlot] and
     * [IncrementalMarkdown].
     */
    var mdSlots: ObservableList<MdSlot> by observableList()

    /**
     * Plain mirror of mdSlots holding the same slot objects, so blockAt can read a slot without
     * touching the observable list.
     */
    private val mdSlotRefs = ArrayList<MdSlot>()
    private val md = IncrementalMarkdown()

    /**
     * Parse [text] into markdown blocks and reconcile them into the stable [mdSlots]: slots are
     * trimmed or appended to match the block count, then each slot receives its block.
     */
    fun syncMarkdown(text: String) {
        // Empty text resets the incremental parser and yields no blocks, which drops every slot.
        val blocks = if (text.isEmpty()) { md.reset(); emptyList() } else md.feed(text)
        // Trimming and appending only at the tail keeps earlier slot objects in place. For
        // example, 5 slots and 3 blocks drop slots 4 and 3.
        while (mdSlotRefs.size > blocks.size) mdSlotRefs.removeAt(mdSlotRefs.size - 1)
        // Each new slot takes its position as index: 3 slots and 5 blocks append slots 3 and 4.
        while (mdSlotRefs.size < blocks.size) mdSlotRefs.add(MdSlot(scope, mdSlotRefs.size))
        // The list's shape is updated before any block is assigned, so surviving slots keep their
        // identity.
        mdSlots.diffUpdate(mdSlotRefs)
        for (i in blocks.indices) mdSlotRefs[i].block = blocks[i]
    }

    /** The block currently held by slot [index], or null when there is no such slot. */
    fun blockAt(index: Int): MdBlock? = mdSlotRefs.getOrNull(index)?.block
}
