/*
 * Wraps key as an index lambda; out-of-range indexes into highlightItems throw.
 */
package com.norletia.pro.home

fun itemKeyLambda(key: ((Any?) -> Any?), highlightItems: List<Any?>): ((Int) -> Any?) =
    { i: Int -> key(highlightItems[i]) }
