/*
 * Helpers for comparing bundles and for flattening nested lists.
 */
package com.briterio.base.util

import android.os.Bundle

/** Whether two bundles hold the same keys with equal values (nested bundles compared the same way). */
fun equalBundles(one: Bundle, two: Bundle): Boolean {
    // Equal sizes plus containment mean the two key sets are equal.
    if (one.size() != two.size() || !one.keySet().containsAll(two.keySet())) return false
    return one.keySet().all { key ->
        val a = one.get(key)
        val b = two.get(key)
        if (a is Bundle && b is Bundle) equalBundles(a, b) else a == b
    }
}

/**
 * Keeps the order: [[1, 2], [3]] gives [1, 2, 3].
 */
fun <T> List<List<T>>.flattenList(): List<T> = flatten()
