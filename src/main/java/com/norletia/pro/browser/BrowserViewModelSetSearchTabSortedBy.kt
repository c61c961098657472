/*
 * Orders provider statuses by name in ascending natural order, as compareValues defines it.
 */
package com.norletia.pro.browser

import com.norletia.pro.search.engine.ProviderStatus

private class BrowserViewModelSetSearchTabSortedBy() : Comparator<ProviderStatus> {
	override fun compare(a: ProviderStatus, b: ProviderStatus): Int = compareValues(a.name, b.name)
}
