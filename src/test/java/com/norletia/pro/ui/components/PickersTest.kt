/*
 * Checks the search-engine picker's sort chip and engine choice, and the floating search box, each
 * on its own BrowserViewModel. A sort change goes to both a Compose state and shared preferences.
 * Engine and search actions are read back from the view model's state and its last web command.
 */
package com.norletia.pro.ui.components

import android.app.Application
import android.content.Context
import androidx.compose.runtime.mutableStateOf
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.WebCommand
import com.norletia.pro.browser.openFloatingSearch
import com.norletia.pro.browser.selectEngine
import com.norletia.pro.browser.submitFloatingSearch
import com.norletia.pro.browser.toggleEnginePicker
import com.norletia.pro.data.model.SearchEngines
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PickersTest {
    private val app = RuntimeEnvironment.getApplication()
    private val vm = BrowserViewModel(app)

    /** The engine picker: a sort chip is kept for the next opening; a pick selects the engine and closes it. */
    @Test fun enginePicker() {
        // The sort chip is stored under the key sort in this preferences file.
        val sp = app.getSharedPreferences("norletia_search_sources", Context.MODE_PRIVATE)
        val sort = mutableStateOf("popular")
        // EnginePickerSetSort builds a click handler; the trailing () runs it.
        EnginePickerSetSort("az", sp, sort)()
        assertEquals("az", sort.value)
        assertEquals("az", sp.getString("sort", null))
        vm.toggleEnginePicker(true)
        val id = SearchEngines.all.last().id
        vm.selectEngine(id)
        assertEquals(id, vm.state.value.searchEngineId)
        // Selecting an engine also closes the picker opened above.
        assertFalse(vm.state.value.showEnginePicker)
    }

    /** The floating search box opens from the menu and searches what is typed, closing itself. */
    @Test fun floatingSearch() {
        vm.openFloatingSearch(true)
        assertTrue(vm.state.value.floatingSearch)
        // The surrounding spaces are dropped and the inner space becomes +, so the search URL ends
        // in red+fox.
        vm.submitFloatingSearch(" red fox ")
        assertTrue((vm.webCmd.value as WebCommand.LoadUrl).url.endsWith("red+fox"))
        assertFalse(vm.state.value.floatingSearch)
    }
}
