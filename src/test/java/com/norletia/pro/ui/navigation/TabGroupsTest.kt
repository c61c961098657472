/*
 * Checks the tab switcher's groups on a Robolectric-backed BrowserViewModel. Tabs opened into the
 * torrent and Tor groups carry the matching flag, and turning Tor off removes Tor tabs while
 * leaving the rest.
 */
package com.norletia.pro.ui.navigation

import android.app.Application
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.newTabInGroup
import com.norletia.pro.browser.turnOffTor
import com.norletia.pro.tor.TorGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TabGroupsTest {
    private val vm = BrowserViewModel(RuntimeEnvironment.getApplication())

    /** The switcher's groups: a Tor and a torrent tab open in their groups; turning Tor off closes its tabs. */
    @Test fun tabGroups() {
        vm.newTabInGroup(TorGroup.TORRENT)
        assertTrue(vm.state.value.tab.isTorrent)
        vm.newTabInGroup(TorGroup.TOR)
        assertTrue(vm.state.value.tab.isTor)
        vm.turnOffTor()
        assertTrue(vm.state.value.tabs.none { it.isTor })
        // A count of 2 expects the torrent tab and one other tab to survive while the Tor tab
        // closes.
        assertEquals(2, vm.state.value.tabs.size)
    }
}
