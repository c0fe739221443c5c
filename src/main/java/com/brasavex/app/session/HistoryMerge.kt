/*
 * Builds a ChatLog from a page of history events and reconciles two logs. prepareHistoryPage
 * orders events by seq and folds them into a fresh log, and mergeHistoryPage hands that result to
 * PreparedHistoryPage.merge. backfillMissing uses identityKey to find snapshot items the base
 * lacks. It splices them in after the closest preceding item the base already has, and fills blank
 * tool names and arguments.
 */
package com.brasavex.app.session

import com.brasavex.app.model.ChatLog
import com.brasavex.app.model.MessageItem
import com.brasavex.app.protocol.lng
import kotlinx.serialization.json.JsonObject

fun mergeHistoryPage(
    existing: ChatLog,
    events: List<JsonObject>,
    hasMore: Boolean,
    oldestSeq: Long,
    fold: (ChatLog, JsonObject) -> ChatLog,
): ChatLog = prepareHistoryPage(events, fold).merge(existing, hasMore, oldestSeq)

/** Sort + fold [events] into a fresh log. */
fun prepareHistoryPage(events: List<JsonObject>, fold: (ChatLog, JsonObject) -> ChatLog): PreparedHistoryPage {
    // Events without a seq sort first. sortedBy is stable, so equal seqs keep their input order.
    val sorted = events.sortedBy { it.lng("seq") ?: Long.MIN_VALUE }
    val snapshot = sorted.fold(ChatLog()) { acc, ev -> fold(acc, ev) }
    return PreparedHistoryPage(sorted, snapshot, fold)
}

/**
 * Kind prefixes keep equal ids of different kinds apart. System items are keyed by their text, so
 * identical texts share one key.
 */
fun identityKey(item: MessageItem): String = when (item) {
    is MessageItem.User -> "u:${item.id}"
    is MessageItem.Assistant -> "a:${item.id}"
    is MessageItem.Tool -> "t:${item.call.callId}"
    is MessageItem.Injected -> "i:${item.id}"
    is MessageItem.System -> "s:${item.text}"
}

/**
 * Inserts items of [snapshot] that [base] lacks right after the nearest preceding known item,
 * and fills empty tool names/arguments in [base] from the snapshot.
 */
fun backfillMissing(base: ChatLog, snapshot: ChatLog): ChatLog {
    if (snapshot.items.isEmpty()) return base
    // Keys in olderItems count as placed but are absent from items. Anchoring on one gives index
    // -1, which sends the following segment to the front.
    val olderKeys = base.olderItems.mapTo(HashSet()) { identityKey(it) }
    val items = base.items.toMutableList()
    val placed = olderKeys.toMutableSet()
    items.forEach { placed.add(identityKey(it)) }
    val missingKeys = HashSet<String>()

    class Seg(val pos: Int, val items: List<MessageItem>)

    val segs = mutableListOf<Seg>()
    var anchorPos = -1
    var seg = mutableListOf<MessageItem>()
    // Example: base [A, C] and snapshot [A, B, C, D] give segments B at 0 and D at 1. Inserting D
    // at 2 and then B at 1 yields [A, B, C, D].
    for (snap in snapshot.items) {
        val k = identityKey(snap)
        // A key repeated in the snapshot is skipped here; otherwise it would match placed and
        // become an anchor that is not yet in items.
        if (k in missingKeys) continue
        if (k in placed) {
            if (seg.isNotEmpty()) {
                segs.add(Seg(anchorPos, seg.toList()))
                seg = mutableListOf()
            }
            val idx = items.indexOfFirst { identityKey(it) == k }
            anchorPos = idx
            // Tool fields are filled only when the matching base item sits in items, and only for
            // a name or argsRaw that is empty.
            if (snap is MessageItem.Tool && idx >= 0) {
                val b = items[idx] as? MessageItem.Tool
                if (b != null && (b.call.name.isEmpty() || b.call.argsRaw.isEmpty())) {
                    items[idx] = b.copy(
                        b.call.copy(
                            name = b.call.name.ifEmpty { snap.call.name },
                            argsRaw = b.call.argsRaw.ifEmpty { snap.call.argsRaw },
                        )
                    )
                }
            }
            continue
        }
        placed.add(k)
        missingKeys.add(k)
        seg.add(snap)
    }
    if (seg.isNotEmpty()) segs.add(Seg(anchorPos, seg.toList()))
    // Insert from the back so earlier anchor positions stay valid.
    for (s in segs.asReversed()) {
        items.addAll(if (s.pos < 0) 0 else s.pos + 1, s.items)
    }
    // A blank base title falls back to the snapshot's title.
    val title = if (base.title.isNotBlank()) base.title else snapshot.title
    return base.copy(title = title, items = items)
}
