/*
 * Recomputes the channel grid after an optional delay. Filtering and online/offline counting run
 * on Bg.work, then the grid either just rebinds badges or receives the new list. The count line is
 * rewritten, and Health.check runs on the shown list.
 */
package com.norletia.pro.aviantv

import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun applyFilterDelayed(
    activity: MainActivity,
    delayMillis: Long,
    keepOrder: Boolean,
    index: Index,
) {
    // A zero or negative delay skips waiting entirely.
    if (delayMillis > 0) delay(delayMillis)
    val filter = activity.filter
    val hide = Repo.hideDead
    val tab = activity.tab
    val (out, counts) = withContext(Bg.work) {
        var list = Repo.apply(index, filter, hide)
        if (tab == 3) {
            // "Last watched": only channels found in [Repo.recents].
            val keep = Repo.recents.toHashSet()
            list = list.filter { it.id in keep }
        }
        // Status 1 counts as online and status 2 as offline; any other status counts as neither.
        val (online, offline) = list.count { Health.status(it) == 1 } to
                list.count { Health.status(it) == 2 }
        list to (online to offline)
    }
    val cur = activity.gridAdapter.currentList
    // Equal size and equal id sets mean only the order could differ, so the current order is kept
    // and the list is not resubmitted.
    if (keepOrder && cur.size == out.size &&
        cur.mapTo(HashSet()) { it.id } == out.mapTo(HashSet()) { it.id }
    ) {
        // Same set of channels: only refresh the badges.
        activity.rebindBadges()
    } else {
        // Preserve the grid's scroll position only when keeping the order.
        val grid = activity.grid
        val lm = grid.layoutManager
        // Scroll state is captured before submitList and restored in its commit callback, once the
        // new list is applied.
        val scroll = if (keepOrder && lm != null) lm.onSaveInstanceState() else null
        activity.gridAdapter.submitList(out) {
            if (scroll != null && lm != null) lm.onRestoreInstanceState(scroll)
        }
    }
    val (online, offline) = counts
    activity.countTv.text = "%,d channels".format(out.size) +
        "  ·  ✓ $online online" +
        (if (offline > 0) "  ·  $offline offline (kept, shown ${if (hide) "at the end" else "in place"})" else "") +
        "  ·  sort: ${filter.sort.label}"
    Health.check(out)
    if (out.isEmpty()) {
        activity.countTv.append(
            when {
                // Reads activity.tab again here rather than reusing the tab captured before the
                // background work.
                activity.tab == 2 -> "\nNo favourites yet — long-press a channel to add it."
                activity.tab == 3 -> "\nNothing watched yet."
                else -> "\nNo channels match."
            }
        )
    }
}
