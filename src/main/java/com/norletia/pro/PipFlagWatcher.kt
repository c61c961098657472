package com.norletia.pro

import kotlinx.coroutines.flow.distinctUntilChanged

// Set FLAG_SECURE on the main window whenever any tab is a Tor tab — so the
// OS suppresses screenshots and screen recording (and blanks the app in the
// recents/task-switcher thumbnail). Clearing it restores normal behavior on
// regular web tabs.
internal class PipFlagWatcher(private val activity: MainActivity) {
    suspend fun run() {
        // distinctUntilChanged stops repeated states from re-adding or re-clearing the flag on
        // every update.
        val torFlag = TorTabsFlow(activity.browserVm.state).distinctUntilChanged()
        torFlag.collect(PipWindowFlagCollector(activity))
    }
}
