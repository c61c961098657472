/*
 * Sort keys for provider statuses: ok first, failed next, others last, then name.
 */
package com.norletia.pro.browser

import com.norletia.pro.search.engine.ProviderStatus

internal val loadMoreShopStatusOrder: (ProviderStatus) -> Int = {
    when (it.state) {
        "ok" -> 0
        "failed" -> 1
        else -> 2
    }
}

internal val loadMoreShopStatusName: (ProviderStatus) -> String = { it.name }
