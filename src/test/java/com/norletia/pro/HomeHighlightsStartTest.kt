/*
 * Checks that Reload on the home screen refreshes the highlights, seen as a change of
 * highlightsAt, and that tapping the shown story loads its URL in the active tab.
 */
package com.norletia.pro

import com.norletia.pro.home.HomeReveal
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeHighlightsStartTest {
    /** Reload on the home fills the highlights carousel; a tap on the story opens it. */
    @Test fun reloadFillsHighlights() {
        val app = FromStart().home()
        val at = app.vm.state.value.highlightsAt
        app.tap("Reload")
        app.until { app.vm.state.value.highlightsAt != at }
        HomeReveal.interact()
        app.settle()
        val item = app.vm.state.value.highlights[app.vm.state.value.highlightPage]
        // The label joins emoji, title and source, as find matches it.
        app.tap("${item.emoji} ${item.title}, ${item.source}")
        assertEquals(item.url, app.vm.state.value.tab.url)
    }
}
