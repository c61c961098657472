/*
 * Tests the bookmarks and history actions of the library screens by calling the view model and the
 * screens' action helpers directly, without composing UI. Each change is checked first in the
 * in-memory state and then, through saved(), in the DataStore copy. That copy is written on an IO
 * coroutine, so it is polled.
 */
package com.norletia.pro.settings

import android.app.Application
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.WebCommand
import com.norletia.pro.browser.addBookmarkHistory
import com.norletia.pro.browser.bookmarkActiveTab
import com.norletia.pro.browser.clearHistory
import com.norletia.pro.browser.deleteHistory
import com.norletia.pro.browser.openHistory
import com.norletia.pro.browser.setHistoryRetention
import com.norletia.pro.data.model.HistoryEntry
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LibraryScreensTest {
    /**
     * The looper is drained once at creation, so the view model's startup work has run before a
     * test changes state.
     */
    private val vm = BrowserViewModel(RuntimeEnvironment.getApplication()).also { shadowOf(Looper.getMainLooper()).idle() }

    /** Waits until the DataStore copy satisfies [ok] (the screens save on an IO coroutine). */
    private fun <T> saved(read: suspend () -> T, ok: (T) -> Boolean): T = runBlocking {
        // Reads up to 51 times with 20 ms between reads, about 1 s in all. If ok never holds it
        // returns the last value and leaves the failure to the caller's assertion.
        var v = read()
        repeat(50) { if (ok(v)) return@runBlocking v; Thread.sleep(20); v = read() }
        v
    }

    /** Bookmarks: add the page, sort, open (Back returns to the screen), remove; the saved list follows. */
    @Test fun bookmarksAddSortOpenRemove() {
        vm.navigateTo("https://b.example/")
        vm.bookmarkActiveTab()
        vm.addBookmarkHistory(HistoryEntry("Alpha", "https://a.example/"))
        vm.bookmarkActiveTab()
        assertEquals(2, vm.state.value.bookmarks.size)
        // Sorting by name is expected to put Alpha first.
        BookmarksScreenSortByName(vm, mutableStateOf(true))()
        val a = vm.state.value.bookmarks.first()
        assertEquals("Alpha", a.title)
        // Waits until the stored JSON parses back to the same list as the in-memory state.
        val stored = saved({ vm.prefs.bookmarksJson.first() }) { BrowserViewModel.parseBookmarks(it) == vm.state.value.bookmarks }
        assertEquals(vm.state.value.bookmarks, BrowserViewModel.parseBookmarks(stored))
        var closed = false
        // Opening is expected to load the URL through webCmd and to call the close callback.
        BookmarkOpenAction(vm, a) { closed = true }()
        assertEquals(WebCommand.LoadUrl("https://a.example/"), vm.webCmd.value)
        assertTrue(closed)
        val menu = mutableStateOf<String?>(a.id)
        // Removing is also expected to clear the open-menu holder to null.
        BookmarkRemoveAction(vm, a, menu)()
        assertEquals(listOf("https://b.example/"), vm.state.value.bookmarks.map { it.url })
        assertEquals(null, menu.value)
    }

    /** History: open in a new tab, delete one, retention prunes old visits, erase all. */
    @Test fun historyOpenDeleteRetentionErase() {
        val now = System.currentTimeMillis()
        // Three visits, 200 days old, 60 days old and from now; 86_400_000 ms is one day.
        val old = HistoryEntry("Old", "https://old.example/", now - 200L * 86_400_000L)
        val mid = HistoryEntry("Mid", "https://mid.example/", now - 60L * 86_400_000L)
        val new = HistoryEntry("New", "https://new.example/", now)
        vm._state.update { it.copy(history = listOf(new, mid, old)) }
        vm.openHistory(new, newTab = true)
        assertEquals(2, vm.state.value.tabs.size)
        assertEquals(WebCommand.LoadUrl("https://new.example/"), vm.webCmd.value)
        // Given "Forever", the call is expected to return "3 months" and to prune the 200-day
        // visit while keeping the 60-day one.
        assertEquals("3 months", vm.setHistoryRetention("Forever"))
        assertEquals(listOf(new, mid), vm.state.value.history)
        vm.deleteHistory(mid)
        assertEquals(listOf(new), vm.state.value.history)
        vm.clearHistory()
        assertTrue(vm.state.value.history.isEmpty())
        // Erasing everything is expected to persist an empty JSON array.
        assertEquals("[]", saved({ vm.prefs.historyJson.first() }) { it == "[]" })
    }
}
