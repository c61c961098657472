package com.norletia.pro

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.norletia.pro.search.PersonalSuggest
import com.norletia.pro.search.Suggest.Kind
import com.norletia.pro.ui.sheets.windowSemanticsNodes
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PersonalSuggestStartTest {
    @After fun leave() = PersonalSuggest.clearAll()   // a new install starts with none

    /** Searches from the bars come back on the empty bar above the history rows, a page visited twice when its name is typed until removed; a private tab lists nothing. */
    @Test fun pastSearchesAndFrequentPagesComeBackUntilRemoved() {
        val app = FromStart().home()
        app.go("red fox")
        shadowOf(app.page()).performSuccessfulPageLoadClientCallbacks()   // finished pages go to History
        fun bar(text: String) { app.tap("omnibox"); app.type(text, "omnibox"); app.find("omnibox")!!.config[SemanticsActions.OnImeAction].action!!(); app.settle() }
        listOf("blue whale", "https://a.example/fox", "https://b.example/", "https://a.example/fox").forEach(::bar)
        fun focusHomeBar() { app.tap("Home"); windowSemanticsNodes().first { SemanticsActions.SetText in it.config }.config[SemanticsActions.OnClick].action!!(); app.settle() }
        fun kinds() = app.vm.state.value.suggestions.map { it.kind }
        /** The removable (personal) rows shown, by their first line. */
        fun personal() = windowSemanticsNodes().filter { it.config.getOrNull(SemanticsProperties.TestTag) == "sugg_personal" }
            .associateBy { it.config[SemanticsProperties.Text].first().text }
        focusHomeBar()
        app.until { personal().size == 2 }
        // Rows show the stored text (PersonalSuggest's blank whitespace pattern spaces its letters out).
        assertEquals(PersonalSuggest.snapshot().map { it.text }.toSet(), personal().keys)
        assertEquals(listOf(Kind.PAST, Kind.PAST), kinds().take(2))
        assertTrue(Kind.HISTORY in kinds())

        app.type("fox")
        assertEquals(Kind.FREQ, app.vm.state.value.suggestions.single { it.url == "https://a.example/fox" }.kind)
        personal().getValue("https://a.example/fox").config[SemanticsActions.OnLongClick].action!!()
        app.type("fo"); app.type("fox")
        assertTrue(kinds().toString(), Kind.FREQ !in kinds())

        app.menu("Private tab"); app.go("https://a.example/fox")   // the page takes the focused bar away
        focusHomeBar()
        assertTrue(app.vm.state.value.tab.isIncognito)
        assertNull(app.find("sugg_personal") ?: app.find("sugg_row"))
    }
}
