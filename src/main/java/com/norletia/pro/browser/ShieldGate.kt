package com.norletia.pro.browser

/** A page is exempt as a challenge when the tab shows a challenge or the page URL is one. */
object ShieldGate {
    /**
     * Either signal alone exempts the page. Both false means not exempt.
     */
    fun challengeExempt(tabShowsChallenge: Boolean, pageUrlIsChallenge: Boolean): Boolean =
        tabShowsChallenge || pageUrlIsChallenge
}
