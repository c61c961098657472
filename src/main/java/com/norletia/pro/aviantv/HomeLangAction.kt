/*
 * Sets a filter holding only lang and the current sort, then selects nav item 1.
 */
package com.norletia.pro.aviantv

internal class HomeLangAction(private val activity: MainActivity, private val lang: String) : () -> Unit {
    override fun invoke() {
        activity.filter = Filter(language = lang, sort = activity.filter.sort)
        activity.nav.selectedItemId = 1
    }
}
