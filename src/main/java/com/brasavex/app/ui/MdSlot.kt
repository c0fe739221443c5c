package com.brasavex.app.ui

import com.tencent.kuikly.core.base.PagerScope
import com.tencent.kuikly.core.reactive.handler.observable

/**
 * A slot holding one markdown block. [block]/[codeExpanded] drive reactive updates.
 */
class MdSlot(scope: PagerScope, val index: Int) {
    /**
     * An empty paragraph until a real block is set. Assigning it triggers a reactive re-render.
     */
    var block: MdBlock by scope.observable(MdBlock.Para(""))
    /**
     * Observable, so toggling expansion re-renders the slot.
     */
    var codeExpanded: Boolean by scope.observable(false)
    /** Per-slot code-block state. */
    var codeState: MdCodeState? = null
}
