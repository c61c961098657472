package com.norletia.pro.ui.menu

import android.app.Application
import android.os.Looper
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.runtime.mutableStateOf
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.WebCommand
import com.norletia.pro.browser.openSafeModePanel
import com.norletia.pro.browser.savePageOffline
import com.norletia.pro.browser.toggleDesktopForSite
import com.norletia.pro.privacy.SafeModeUi
import com.norletia.pro.ui.theme.WorldStyles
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
class MenuTest {
    private val app = RuntimeEnvironment.getApplication()
    private val vm = BrowserViewModel(app)

    /** The menu search finds entries by English label and by Bengali term. */
    @Test fun searchFindsEntries() {
        val labels = listOf("History", "Calculator", "Night mode", "Memo")
        assertEquals("Calculator", MenuSearch.filter(labels, "calc").first())
        assertTrue("Calculator" in MenuSearch.filter(labels, "হিসাব"))
        assertEquals(labels, MenuSearch.filter(labels, ""))
    }

    /** Running an entry runs its action and puts it first in the recents. */
    @Test fun entryRunsAndIsRecent() {
        var ran = false
        val recent = mutableStateOf(emptyList<String>())
        runMenuItem(listOf(Triple(Icons.Default.Star, "Bookmarks", { ran = true })), app, recent, vm, "Bookmarks")
        assertTrue(ran)
        assertEquals("Bookmarks", recent.value.first())
        assertEquals("Bookmarks", MenuRecent.load(app).first())
    }

    /** Entries reach their targets: themes gallery, safe-mode dialog, save page, desktop site. */
    @Test fun entriesReachTargets() {
        OpenGalleryAction()
        assertTrue(WorldStyles.galleryOpen)
        // The safe-mode setting (off until set) reaches the state from a collector; with it off the PIN is created first.
        val until = System.currentTimeMillis() + 5000
        while (vm.state.value.safeMode && System.currentTimeMillis() < until) shadowOf(Looper.getMainLooper()).idle()
        vm.openSafeModePanel()
        assertEquals(SafeModeUi.Step.CREATE, SafeModeUi.step)
        vm.navigateTo("https://a.example/")
        vm.savePageOffline()
        assertTrue(vm.webCmd.value is WebCommand.SaveWebArchive)
        assertTrue(vm.toggleDesktopForSite())
    }
}
