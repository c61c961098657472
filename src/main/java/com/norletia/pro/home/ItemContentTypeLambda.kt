/*
 * Wraps contentType as an index lambda; out-of-range indexes into highlightItems throw.
 */
package com.norletia.pro.home

fun itemContentTypeLambda(contentType: ((Any?) -> Any?), highlightItems: List<Any?>): ((Int) -> Any?) =
    { i: Int -> contentType(highlightItems[i]) }
