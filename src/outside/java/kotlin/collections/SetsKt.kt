/*
 * Set operators that each build a new set and leave the receiver unchanged, mostly backed by
 * LinkedHashSet so results keep the receiver's or the arguments' iteration order.
 */
package kotlin.collections

import java.util.Collections

public operator fun <T> Set<T>.minus(elements: Set<T>): Set<T> {
    if (elements.isEmpty()) return this.toSet()
    if (elements is Set) {
        val result = java.util.LinkedHashSet<T>()
        this.forEach { element -> if (!elements.contains(element)) result.add(element) }
        return result
    } else {
        val result = java.util.LinkedHashSet<T>(this)
        result.removeAll(elements)
        return result
    }
}

public operator fun <T> Set<T>.plus(element: T): Set<T> {
    // The capacity comes from size + 1, so the table is sized for the receiver plus the added
    // element.
    val result = LinkedHashSet<T>(mapCapacity(size + 1))
    result.addAll(this)
    result.add(element)
    return result
}

/**
 * Zero or one argument gives an empty or singleton set; more give a LinkedHashSet in argument
 * order with duplicates collapsed, so setOf(1, 2, 1) iterates 1, 2.
 */
public fun <T> setOf(vararg elements: T): Set<T> = when (elements.size) {
    0 -> EmptySet
    1 -> Collections.singleton(elements[0])
    else -> {
        val result = LinkedHashSet<T>(mapCapacity(elements.size))
        for (element in elements) result.add(element)
        result
    }
}

public operator fun <T> Set<T>.minus(element: T): Set<T> {
    val result = LinkedHashSet<T>(mapCapacity(size))
    // only the first matching element is left out
    var removed = false
    for (item in this) {
        var keep = true
        if (!removed && item == element) {
            removed = true
            keep = false
        }
        if (keep) result.add(item)
    }
    return result
}
