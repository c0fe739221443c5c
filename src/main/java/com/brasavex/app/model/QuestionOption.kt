/*
 * One answer choice for a question: a label and an optional description.
 */
package com.brasavex.app.model

data class QuestionOption(val label: String, val description: String? = null)
