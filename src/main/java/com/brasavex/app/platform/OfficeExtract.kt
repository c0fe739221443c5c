package com.brasavex.app.platform

/**
 * Office 文档提取结果：表格、纯文本或失败原因。
 */
sealed interface OfficeExtract {
    /** 表格：header + 行。 */
    data class Table(val header: List<String>, val rows: List<List<String>>, val note: String = "") : OfficeExtract
    /** 纯文本。 */
    data class Text(val text: String, val note: String = "") : OfficeExtract
    /** 提取失败及原因。 */
    data class Failed(val reason: String) : OfficeExtract
}
