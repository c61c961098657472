/*
 * Drives the app from its start to check typed-query suggestions in both the home bar and the
 * address bar. Typing a prefix must list a completion, and tapping that completion must load a
 * search URL for it. A nonsense query must list nothing.
 */
package com.norletia.pro

import androidx.compose.ui.semantics.SemanticsActions
import com.norletia.pro.ui.sheets.windowSemanticsNodes
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BarSuggestionsStartTest {
    /** The home bar and the address bar list the suggestion servers' completions of what is typed; a pick loads it; no match lists none. */
    @Test fun typedQueriesShowSuggestions() {
        val app = FromStart().home()
        // Clicks the first window node that takes text input, to give it focus before typing.
        windowSemanticsNodes().first { SemanticsActions.SetText in it.config }.config[SemanticsActions.OnClick].action!!()
        app.type("weath")
        app.until { app.find("weather today") != null }
        app.tap("weather today")
        // A space in the query arrives as + in the loaded URL, so "weather today" gives
        // q=weather+today. The URL doubles as the failure message.
        assertTrue(app.vm.state.value.tab.url, app.vm.state.value.tab.url.endsWith("q=weather+today"))
        app.tap("omnibox")
        app.type("pyth", "omnibox")
        app.until { app.find("python tutorial") != null }
        // A second query typed into the same field checks that the list follows the changed text.
        app.type("cric", "omnibox")
        app.until { app.find("cricket score") != null }
        app.tap("cricket score")
        assertTrue(app.vm.state.value.tab.url, app.vm.state.value.tab.url.endsWith("q=cricket+score"))
        app.tap("omnibox")
        app.type("zzqx", "omnibox")
        // Absence can't be awaited with until, so three settle-and-sleep rounds (about 900 ms of
        // sleep) give a late response time to show.
        repeat(3) { app.settle(); Thread.sleep(300) }
        // Finding nothing under norletia_suggestions means no list was shown for the nonsense
        // query.
        assertNull(app.find("norletia_suggestions"))
    }
}
