package com.norletia.pro.nextgen

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.State
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.miniapps.MiniApp

/** Lazy list content for the mini apps panel: one item per app, keyed by app. */
internal class MiniAppsItems(
    private val apps: State<List<MiniApp>>,
    private val vm: BrowserViewModel,
    private val ctx: Context,
    private val accent: Int,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // The count, the keys and the item rows all index this one snapshot, so they stay
        // consistent with each other.
        val appsList = apps.value
        scope.items(
            appsList.size,
            key = { MiniAppIdKey(appsList[it]) },
        ) { idx ->
            MiniAppItemContent(appsList, idx, vm, ctx, accent)
        }
    }
}
