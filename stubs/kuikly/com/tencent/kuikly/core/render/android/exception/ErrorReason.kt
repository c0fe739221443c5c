// Stand-in for Tencent Kuikly (Android render side): why an exception reached the render delegate.
package com.tencent.kuikly.core.render.android.exception

enum class ErrorReason {
    /** The page could not be created. */
    INITIALIZE,

    /** Page code threw while the render side called into it. */
    CALL_KOTLIN,

    /** Page code threw later (timer, handler, coroutine, reactive update). */
    UPDATE_VIEW_TREE,
}
