// Stand-in for Tencent Kuikly (core reactive collection): ObservableList, a MutableList whose reads
// are tracked and whose changes re-run the vforIndex lists and attr blocks that read it.
package com.tencent.kuikly.core.reactive.collection

import com.tencent.kuikly.core.reactive.ObservableSource

class ObservableList<T> : AbstractMutableList<T>(), RandomAccess {
    private val items = ArrayList<T>()
    private val source = ObservableSource()

    override val size: Int
        get() {
            source.track()
            return items.size
        }

    override fun get(index: Int): T {
        source.track()
        return items[index]
    }

    override fun add(index: Int, element: T) {
        items.add(index, element)
        source.notifyChanged()
    }

    override fun removeAt(index: Int): T {
        val old = items.removeAt(index)
        source.notifyChanged()
        return old
    }

    override fun set(index: Int, element: T): T {
        val old = items.set(index, element)
        if (old != element) source.notifyChanged()
        return old
    }

    override fun clear() {
        if (items.isEmpty()) return
        items.clear()
        source.notifyChanged()
    }

    override fun addAll(elements: Collection<T>): Boolean {
        if (elements.isEmpty()) return false
        items.addAll(elements)
        source.notifyChanged()
        return true
    }

    /** Replaces the content with [newList]; one change is signalled, none when equal. */
    fun diffUpdate(newList: List<T>) {
        val copy = ArrayList(newList)
        if (items == copy) return
        items.clear()
        items.addAll(copy)
        source.notifyChanged()
    }
}
