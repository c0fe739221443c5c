package com.brasavex.app

/** 工作区文本文件的读取结果：[text] 内容，[lines] 行数，[offset]/[eof] 分窗续读位置与末窗标记，
 *  [error] 错误信息（默认空）。 */
data class WorkspaceText(
  val text: String,
  val lines: Int,
  val offset: Int,
  val eof: Boolean,
  val error: String = "",
)
