package com.brasavex.app.model

/**
 * Build the question answers from what the user chose. "跳过本题" (skipped) wins
 * absolutely → no `custom`, `selected`=[]. Otherwise `selected` = the chips picked, and `custom` =
 * the free-text override only when non-blank.
 */
fun buildAnswers(questions: List<QuestionCard>, drafts: List<QuestionDraft>): List<QuestionAnswer> =
    questions.mapIndexed { i, q ->
        val d = drafts.getOrNull(i) ?: QuestionDraft()
        // Drafts pair with questions by index, and a missing draft acts as a fresh one. Skipped
        // discards any typed text and chips.
        if (d.skipped) QuestionAnswer(id = q.id, selected = emptyList(), custom = null)
        else {
            // Trimmed so whitespace-only text counts as no custom answer.
            val custom = d.custom.trim()
            if (custom.isEmpty()) QuestionAnswer(id = q.id, selected = d.selected, custom = null)
            // SINGLE-SELECT with typed custom text = an OVERRIDE — `selected` is sent empty.
            // MULTI-SELECT = ADDITIVE — the chips PLUS the custom text are both sent.
            else if (q.multiSelect) QuestionAnswer(id = q.id, selected = d.selected, custom = custom)
            else QuestionAnswer(id = q.id, selected = emptyList(), custom = custom)
        }
    }
