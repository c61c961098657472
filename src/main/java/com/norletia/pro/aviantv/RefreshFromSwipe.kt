/*
 * Reloads through Repo.load(true), then stops the swipe spinner after loading returns.
 */
package com.norletia.pro.aviantv

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

suspend fun refreshFromSwipe(refreshLayout: SwipeRefreshLayout) {
    Repo.load(true)
    refreshLayout.isRefreshing = false
}
