/*
 * Predicate returning false for any string passed to it.
 */
package com.norletia.pro.downloads

private object RunRejectAll : Function1<String, Boolean> {
    override fun invoke(p1: String): Boolean = false
}
