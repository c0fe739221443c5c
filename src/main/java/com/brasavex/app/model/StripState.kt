package com.brasavex.app.model

data class StripState(
    val visible: Boolean = false,
    val idle: Boolean = false,
    val text: String = "",
    val jobs: Int = 0,
    val agents: Int = 0,
    val todoDone: Int = 0,
    val todoTotal: Int = 0,
    val hasTodo: Boolean = false,
    val runningText: String = "",
) {
    companion object {
        /**
         * Equal to a default-constructed instance.
         */
        val HIDDEN = StripState()
    }
}
