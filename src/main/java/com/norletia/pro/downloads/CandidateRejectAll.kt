/*
 * Predicate that answers false for every string it receives.
 */
package com.norletia.pro.downloads

internal object CandidateRejectAll : Function1<String, Boolean> {
    override fun invoke(p1: String): Boolean = false
}
