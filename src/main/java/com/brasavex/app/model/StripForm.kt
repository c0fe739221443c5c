package com.brasavex.app.model

/** 选中的展示形态：计数项形态 + 待办形态。 */
data class StripForm(val counts: CountsForm, val todo: TodoForm)
