/*
 * Predicate that matches a pair whose second element equals the given string.
 */
package com.norletia.pro.tor

private class UrlPairMatcher(private val u: String) : (Pair<String, String>) -> Boolean {
    override fun invoke(it: Pair<String, String>): Boolean =
        it.second == u
}
