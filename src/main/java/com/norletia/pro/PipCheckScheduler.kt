/*
 * Runs a two-probe stall check on the WebView while the activity is in picture-in-picture. It gets
 * a first quality probe, waits 2.5 s on the decor view, then requests a second probe and compares
 * the two. It then logs the result and updates the activity's stall counter. From there it either
 * starts a Media3 takeover or starts another stream check. Every stage aborts when
 * activity.pipCheckGen no longer equals gen, when PiP has ended or when the active tab changed,
 * because a newer check makes this one stale.
 */
package com.norletia.pro

import com.norletia.pro.browser.webViews
import com.norletia.pro.media.PipDiag
import com.norletia.pro.media.PipHandoff
import com.norletia.pro.media.PipPolicy
import com.norletia.pro.media.PipStream

/** Compares two PiP quality probes taken 2.5 s apart and hands playback
 * over to Media3 when the WebView stalls. */
internal class PipCheckScheduler(
    private val gen: Int,
    private val activity: MainActivity,
    private val tab: String,
) : ((PipPolicy.Probe?) -> Unit) {
    override fun invoke(first: PipPolicy.Probe?) {
        // A null first probe ends the check without scheduling another.
        first ?: return
        if (gen != activity.pipCheckGen) return

        activity.window.decorView.postDelayed(
            { if (gen == activity.pipCheckGen && activity.isInPictureInPictureMode &&
                    activity.browserVm.state.value.activeTabId == tab)
                    // The second probe arrives asynchronously, so every guard is tested again
                    // inside its callback.
                    activity.browserVm.webViews.pipQuality(tab) { second ->
                        if (second == null || gen != activity.pipCheckGen ||
                                !activity.isInPictureInPictureMode ||
                                activity.browserVm.state.value.activeTabId != tab) return@pipQuality
                        val stalled = PipPolicy.webViewStalled(first, second)
                        val src = PipStream.streamFor(
                            activity.browserVm.tabUrl(tab),
                            activity.browserVm.state.value.mainVideo
                        )
                        // For example, posMs going from 10000 to 12400 while at moves by 2500 logs
                        // "+2400 ms of video in 2500 ms".
                        PipDiag.log("WebView path: +${second.posMs - first.posMs} ms of video " +
                            "in ${second.at - first.at} ms (playing=${second.playing}), dropped " +
                            "${PipPolicy.droppedPct(first, second)} % → " +
                            (if (stalled) "stalled" else "smooth") +
                            "; Media3 ${src?.kind ?: "none"}")
                        activity.pipLogStats(tab, "check")
                        // count consecutive stalls while playback is wanted
                        activity.pipStalls =
                            if (stalled && activity.handoff.wantPlay) activity.pipStalls + 1
                            else 0
                        // Takes the handoff state, the stall flag, whether a Media3 source exists
                        // and the position, and returns the next handoff step or null.
                        val chained = PipHandoff.check(
                            activity.handoff, stalled, src != null, second.posMs
                        )
                        // A takeover needs a chained step, a stream source and PipPolicy's
                        // approval given the stall and takeover counts.
                        val wantTakeover = chained != null && src != null &&
                            PipPolicy.takeOver(activity.pipStalls, activity.pipTakeovers, true)
                        // If neither branch matches, nothing is rescheduled and the checking
                        // stops.
                        when {
                            wantTakeover -> {
                                activity.pipTakeovers++
                                activity.pendingMedia3 = chained
                                // src is non-null here because wantTakeover requires it. Media3
                                // starts at the second probe's position.
                                PipStream.begin(tab, src!!, second.posMs, true)
                            }
                            // still floating the WebView with no Media3 step pending: check again
                            activity.handoff.where == PipHandoff.Where.FLOAT_WEB &&
                                activity.pendingMedia3 == null ->
                                activity.startPipStream(gen)
                        }
                    }
            },
            2500
        )
    }
}
