/*
 * Queue of unique keys: members decides size and membership, and queue keeps arrival order.
 */
package com.brasavex.app.ui

/**
 * FIFO 队列 + 成员集合：[add] 幂等，[pollOldest] 按入队顺序出头，[remove] 旁路挪出。
 */
class FifoQueue<K : Any> {
    private val queue = ArrayDeque<K>()
    private val members = HashSet<K>()

    val size: Int get() = members.size
    fun add(key: K) { if (members.add(key)) queue.add(key) }
    fun remove(key: K) { if (members.remove(key)) queue.remove(key) }

    /** @return 队头最老且仍在集合里的 key；队列空或只剩已移出的旧条目时返回 null。 */
    fun pollOldest(): K? {
        // Entries whose key is no longer in members are discarded instead of returned.
        while (queue.isNotEmpty()) {
            val k = queue.removeFirst()
            if (members.remove(k)) return k
        }
        return null
    }

    fun clear() { queue.clear(); members.clear() }
}
