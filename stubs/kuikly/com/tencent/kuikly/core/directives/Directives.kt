// Stand-in for Tencent Kuikly (core directives): vif / velseif / velse, vforIndex and vbind.
// Directive nodes are transparent containers in the view tree: their children belong to the
// enclosing view. Written from this project's callers.
package com.tencent.kuikly.core.directives

import com.tencent.kuikly.core.base.ContainerAttr
import com.tencent.kuikly.core.base.DeclarativeBaseView
import com.tencent.kuikly.core.base.Event
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.reactive.ReactiveObserver
import com.tencent.kuikly.core.reactive.collection.ObservableList

/** Base of the directive nodes. */
abstract class DirectiveView : ViewContainer<ContainerAttr, Event>() {
    override fun createAttr() = ContainerAttr()
    override fun createEvent() = Event()
}

// ---- vif / velseif / velse ----

/** One branch of a vif / velseif / velse group; its children exist only while it is active. */
class ConditionView internal constructor(
    internal val krCondition: (() -> Any?)?,
    private val krCreator: ConditionView.() -> Unit,
) : DirectiveView() {
    internal lateinit var krGroup: ConditionGroup

    internal fun krBuild() {
        ReactiveObserver.untracked { krCreator() }
    }
}

/**
 * The sibling branches started by a vif. One tracked block evaluates the conditions in order;
 * when the first true branch changes, the old branch is torn down and the new one built.
 */
internal class ConditionGroup(private val head: ConditionView) {
    private val branches = ArrayList<ConditionView>()
    private var active: ConditionView? = null
    private var effect: com.tencent.kuikly.core.reactive.ReactiveEffect? = null

    fun add(branch: ConditionView) {
        branch.krGroup = this
        branches.add(branch)
        // A new velse/velseif joins: evaluate the whole group again.
        effect?.dispose()
        effect = head.krEffect { evaluate() }.also { it.eager = true }
    }

    private fun evaluate() {
        var chosen: ConditionView? = null
        for (b in branches) {
            val c = b.krCondition
            if (c == null || truthy(c())) {
                chosen = b
                break
            }
        }
        if (chosen === active) return
        ReactiveObserver.untracked {
            active?.krClearChildren()
            active = chosen
            chosen?.krBuild()
        }
    }

    private fun truthy(v: Any?): Boolean = when (v) {
        null -> false
        is Boolean -> v
        else -> true
    }
}

fun ViewContainer<*, *>.vif(condition: () -> Any?, creator: ConditionView.() -> Unit) {
    val v = krAddChild(ConditionView(condition, creator)) {}
    ConditionGroup(v).add(v)
}

fun ViewContainer<*, *>.velseif(condition: () -> Any?, creator: ConditionView.() -> Unit) {
    krJoinGroup(ConditionView(condition, creator))
}

fun ViewContainer<*, *>.velse(creator: ConditionView.() -> Unit) {
    krJoinGroup(ConditionView(null, creator))
}

/** Joins the group of the vif/velseif just before it; without one it stands alone. */
private fun ViewContainer<*, *>.krJoinGroup(branch: ConditionView) {
    val prev = krChildren.lastOrNull() as? ConditionView
    krAddChild(branch) {}
    if (prev != null) prev.krGroup.add(branch) else ConditionGroup(branch).add(branch)
}

// ---- vforIndex ----

/**
 * The views of a list: one tracked block reads the list; on each change the views of items
 * still present (equal items, in order of first match) are kept, new items are built and gone
 * items torn down.
 */
class LoopDirectivesView<T> internal constructor(
    private val itemList: () -> ObservableList<T>,
    private val itemCreator: LoopDirectivesView<T>.(item: T, index: Int, count: Int) -> Unit,
) : DirectiveView() {
    private var items: List<T> = emptyList()
    private var views: List<List<DeclarativeBaseView<*, *>>> = emptyList()

    internal fun krStart() {
        krEffect { sync(itemList().toList()) }
    }

    private fun sync(newItems: List<T>) = ReactiveObserver.untracked {
        val used = BooleanArray(items.size)
        val newViews = ArrayList<List<DeclarativeBaseView<*, *>>>(newItems.size)
        var hint = 0
        for ((i, item) in newItems.withIndex()) {
            val j = findUnused(item, used, hint)
            if (j >= 0) {
                used[j] = true
                hint = j + 1
                newViews.add(views[j])
            } else {
                val before = krChildren.size
                itemCreator(item, i, newItems.size)
                newViews.add(krChildren.subList(before, krChildren.size).toList())
            }
        }
        for (k in items.indices) if (!used[k]) views[k].forEach { it.krDispose() }
        krChildren.clear()
        newViews.forEach { krChildren.addAll(it) }
        items = newItems
        views = newViews
    }

    private fun findUnused(item: T, used: BooleanArray, hint: Int): Int {
        for (k in hint until items.size) if (!used[k] && items[k] == item) return k
        for (k in 0 until minOf(hint, items.size)) if (!used[k] && items[k] == item) return k
        return -1
    }
}

fun <T> ViewContainer<*, *>.vforIndex(
    itemList: () -> ObservableList<T>,
    itemCreator: LoopDirectivesView<T>.(item: T, index: Int, count: Int) -> Unit,
) {
    krAddChild(LoopDirectivesView(itemList, itemCreator)) {}.krStart()
}

// ---- vbind ----

/** Children rebuilt whenever the bound value changes; none while it is null. */
class BindDirectivesView internal constructor(
    private val bindValue: () -> Any?,
    private val creator: BindDirectivesView.() -> Unit,
) : DirectiveView() {
    private var built = false
    private var last: Any? = null

    internal fun krStart() {
        krEffect {
            val v = bindValue()
            if (built && v == last) return@krEffect
            built = true
            last = v
            ReactiveObserver.untracked {
                krClearChildren()
                if (v != null) creator()
            }
        }
    }
}

fun ViewContainer<*, *>.vbind(bindValue: () -> Any?, creator: BindDirectivesView.() -> Unit) {
    krAddChild(BindDirectivesView(bindValue, creator)) {}.krStart()
}
