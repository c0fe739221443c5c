package com.brasavex.app.model

/**
 * The defaults equal TableLayout's unscaled CELL_FONT and CELL_LINE.
 */
data class TablePlan(
    val widths: List<Float>,
    val tableWidth: Float,
    val height: Float,
    val scrollX: Boolean,
    /** font size the widths and line height were measured at */
    val cellFont: Float = TableLayout.CELL_FONT,
    val cellLine: Float = TableLayout.CELL_LINE,
    val rowLines: List<Int> = emptyList(),
)
