/*
 * Drives the home search bar through FromStart and raw semantics actions to check a suggestion
 * row's insert arrow. The bar is the first node with SetText; suggestions arrive asynchronously,
 * so each wait goes through until.
 */
package com.norletia.pro

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.TextRange
import com.norletia.pro.ui.sheets.windowSemanticsNodes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InsertSuggestionStartTest {
    /** A suggestion's insert arrow puts its text into the bar, which keeps its focus, caret at the end, and its suggestions. */
    @Test fun insertArrowKeepsTheBarOpen() {
        val app = FromStart().home()
        fun bar() = windowSemanticsNodes().first { SemanticsActions.SetText in it.config }
        // Clicking the bar first focuses it so suggestions can show.
        bar().config[SemanticsActions.OnClick].action!!()
        app.type("pyth")
        app.until { app.find("python tutorial") != null }
        // The row is the nearest clickable ancestor of the suggestion text; its insert arrow is a
        // child whose description contains Insert.
        val row = generateSequence(app.find("python tutorial")) { it.parent }.first { SemanticsActions.OnClick in it.config }
        row.children.first { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains("Insert") == true }
            .config[SemanticsActions.OnClick].action!!()
        // "python download" gone and a longer "python tutorial…" shown means suggestions were
        // fetched again for the inserted text.
        app.until { app.find("python download") == null && app.find("python tutorial for beginners") != null }
        val field = bar().config
        assertEquals("python tutorial", field[SemanticsProperties.EditableText].text)
        // TextRange(15) is a collapsed caret after the 15 characters of "python tutorial".
        assertEquals(TextRange(15), field[SemanticsProperties.TextSelectionRange])
        assertTrue(field[SemanticsProperties.Focused])
        assertNotNull(app.find("norletia_suggestions"))
    }
}
