/*
 * Builds the Home rows on the Bg.work context, then, back in the caller's context, formats a
 * summary of counts from the index. It creates the activity's HomeAdapter on the first call and
 * updates it on later ones, then queues a health check of the shown channels.
 */
package com.norletia.pro.aviantv

import kotlinx.coroutines.withContext

suspend fun buildHome(index: Index, activity: MainActivity) {
    val rows = withContext(Bg.work) { buildHomeRows(index, activity) }
    val unique = index.channels.size
    // The sources count is the number of distinct channel source values, and %,d groups digits by
    // locale.
    val summary = java.lang.String.format("%,d unique live channels \u00b7 %,d sources \u00b7 %,d countries \u00b7 %,d categories", unique, index.channels.map { it.source }.toHashSet().size, index.countries.size, index.categories.size)
    val ad = activity.homeAdapter
    if (ad == null) {
        val na = activity.HomeAdapter(rows, summary)
        activity.homeRv.adapter = na
        activity.homeAdapter = na
    } else {
        ad.update(rows, summary)
    }
    // Check every channel shown on Home once, by id
    Health.check(rows.flatMap { it.list }.distinctBy { it.id }, 400)
}
