/*
 * Enters picture-in-picture for each float request newer than the shared seen value, unless the
 * activity is already floating or PlayPolicy bars background media for the active tab's URL.
 */
package com.norletia.pro

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

internal class PipEnterCollector(
    private val seen: Ref.LongRef,
    private val activity: MainActivity,
) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        // Values at or below seen are dropped, so with seen 5 both 5 and 3 are skipped and the
        // start value never triggers.
        if (value <= seen.element) return
        seen.element = value
        if (activity.isInPictureInPictureMode) return
        if (PlayPolicy.noBackgroundMedia(activeTabUrl())) return
        runCatching { activity.pipParams()?.let { activity.enterPictureInPictureMode(it) } }
    }

    private fun activeTabUrl(): String? {
        val s = activity.browserVm.state.value
        return s.tabs.find { it.id == s.activeTabId }?.url
    }
}
