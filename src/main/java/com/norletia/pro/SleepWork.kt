package com.norletia.pro

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.webViews
import com.norletia.pro.downloads.DlStatus
import com.norletia.pro.downloads.NorletiaDownloads
import com.norletia.pro.keepalive.AutoSleep
import com.norletia.pro.media.BackgroundMedia
import com.norletia.pro.smart.HabitFlow
import com.norletia.pro.tor.Tor

/** [AutoSleep.onSleep]: pauses what [AutoSleep.plan] names (idle pages, the habit tracker);
 * transfers, media and Tor go on. [AutoSleep.onWake] resumes them. */
internal class SleepWork(private val vm: BrowserViewModel) : (AutoSleep.Why) -> Unit {
    override fun invoke(why: AutoSleep.Why) {
        val tor = Tor.status.value
        val plan = AutoSleep.plan(AutoSleep.Work(
            downloading = NorletiaDownloads.items.value.any { it.status == DlStatus.RUNNING },
            uploading = false,
            mediaPlaying = BackgroundMedia.current?.playing == true,
            torBootstrapping = tor.running && !tor.ready,
        ))
        // Each tab is kept or paused by AutoSleep.pauseThisTab.
        if (plan.pauseIdlePages) vm.webViews.pauseAll()
        if (plan.pauseHabit) HabitFlow.sleep(true)
    }

    fun wake() {
        vm.webViews.resumeAll()
        HabitFlow.sleep(false)
    }
}
