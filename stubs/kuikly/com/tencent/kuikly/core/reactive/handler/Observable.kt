// Stand-in for Tencent Kuikly (core reactive handler): the observable / observableList property
// delegates. Written from this project's callers.
package com.tencent.kuikly.core.reactive.handler

import com.tencent.kuikly.core.base.PagerScope
import com.tencent.kuikly.core.reactive.ObservableSource
import com.tencent.kuikly.core.reactive.collection.ObservableList
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** A property whose reads are tracked and whose writes of a different value re-run its dependents. */
class ObservableProperty<T>(init: T) : ReadWriteProperty<Any, T> {
    @Volatile
    private var value: T = init
    private val source = ObservableSource()

    override fun getValue(thisRef: Any, property: KProperty<*>): T {
        source.track()
        return value
    }

    override fun setValue(thisRef: Any, property: KProperty<*>, value: T) {
        if (this.value == value) return
        this.value = value
        source.notifyChanged()
    }
}

private class ObservableListProperty<T> : ReadWriteProperty<Any, ObservableList<T>> {
    private val list = ObservableList<T>()

    override fun getValue(thisRef: Any, property: KProperty<*>): ObservableList<T> = list

    override fun setValue(thisRef: Any, property: KProperty<*>, value: ObservableList<T>) {
        if (value !== list) list.diffUpdate(value.toList())
    }
}

fun <T> observable(init: T): ReadWriteProperty<Any, T> = ObservableProperty(init)

fun <T> PagerScope.observable(init: T): ReadWriteProperty<Any, T> = ObservableProperty(init)

fun <T> observableList(): ReadWriteProperty<Any, ObservableList<T>> = ObservableListProperty()

fun <T> PagerScope.observableList(): ReadWriteProperty<Any, ObservableList<T>> = ObservableListProperty()
