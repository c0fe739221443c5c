/*
 * Drives a one-question-at-a-time answer flow over a QuestionBatch, keeping one QuestionDraft per
 * question in qDrafts and the shown position in qIndex. resetQuestionFlow should run when a new
 * batch arrives, so the drafts match the question count. Option, custom-text and skip edits all go
 * through updateDraft, which swaps in a new list instead of mutating the old one. At the last
 * question, continue or skip calls submitDrafts, which checks every draft before handing the built
 * answers to BrasaVex.answerQuestion.
 */
package com.brasavex.app.ui

import com.brasavex.app.BrasaVex
import com.brasavex.app.model.QuestionBatch
import com.brasavex.app.model.QuestionCard
import com.brasavex.app.model.QuestionDraft
import com.brasavex.app.model.buildAnswers

/** Answer flow: draft bookkeeping, chip/custom answers, multi
 *  select, skip/continue navigation, and batch submission back to
 *  the engine. */

fun MainPage.resetQuestionFlow(batch: QuestionBatch) {
    qIndex = 0
    qDrafts = List(batch.questions.size) { QuestionDraft() }
    qError = ""
    qMinimized = false
}

/**
 * Out-of-range indices yield an empty draft, so reads never throw.
 */
fun MainPage.draftOf(i: Int): QuestionDraft = qDrafts.getOrNull(i) ?: QuestionDraft()

fun MainPage.isPicked(i: Int, label: String): Boolean = label in draftOf(i).selected

private fun MainPage.updateDraft(i: Int, f: (QuestionDraft) -> QuestionDraft) {
    val next = qDrafts.toMutableList()
    // Pads with empty drafts so that an index past the end of the list can still be written.
    while (next.size <= i) next.add(QuestionDraft())
    next[i] = f(next[i])
    qDrafts = next
}

fun MainPage.currentQuestion(): QuestionCard? =
    questionBatch?.questions?.getOrNull(qIndex)

fun MainPage.chooseOption(i: Int, label: String) {
    val q = questionBatch?.questions?.getOrNull(i) ?: return
    updateDraft(i) { d ->
        if (q.multiSelect) {
            // Multi-select toggles the label, so picking an already selected label removes it.
            val sel = if (label in d.selected) d.selected - label else d.selected + label
            d.copy(selected = sel, skipped = false)
        } else {
            // Single-select replaces the choice and clears custom text, leaving only one answer.
            d.copy(selected = listOf(label), custom = "", skipped = false)
        }
    }
    qError = ""
    // Single-select advances; multi-select waits for explicit Continue
    // so the user can pick several then confirm.
    if (!q.multiSelect && i < (questionBatch?.questions?.size ?: 1) - 1) qIndex = i + 1
}

fun MainPage.writeCustom(i: Int, text: String) {
    val q = questionBatch?.questions?.getOrNull(i) ?: return
    // In single-select, typing custom text clears the chosen option; in multi-select the picks
    // stay.
    updateDraft(i) { d ->
        d.copy(selected = if (q.multiSelect) d.selected else emptyList(),
               custom = text, skipped = false)
    }
    qError = ""
}

fun MainPage.skipQuestion(i: Int) {
    updateDraft(i) { it.copy(selected = emptyList(), custom = "", skipped = true) }
    qError = ""
    val lastIndex = (questionBatch?.questions?.size ?: 1) - 1
    // Skipping the last question submits at once instead of advancing.
    if (i < lastIndex) qIndex = i + 1 else submitDrafts()
}

fun MainPage.continueFlow() {
    val i = qIndex
    if (!draftOf(i).answered) {
        qError = "请选择一个选项或填写自定义答案。"
        return
    }
    val lastIndex = (questionBatch?.questions?.size ?: 1) - 1
    if (i < lastIndex) {
        qIndex = i + 1
        qError = ""
    } else {
        submitDrafts()
    }
}

private fun MainPage.submitDrafts() {
    val batch = questionBatch ?: return
    // With three questions where only draft 1 is incomplete, qIndex jumps back to 1 and nothing is
    // sent.
    val firstUnfinished = batch.questions.indices.firstOrNull { !draftOf(it).completed }
    if (firstUnfinished != null) {
        qIndex = firstUnfinished
        qError = "请先完成这道问题。"
        return
    }
    qError = ""
    BrasaVex.answerQuestion(buildAnswers(batch.questions, qDrafts))
}
