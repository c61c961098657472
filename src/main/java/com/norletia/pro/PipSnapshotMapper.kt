/*
 * Packs the given string, the active tab, the home flag and five main-video fields into a list; a
 * null mainVideo gives nulls in those five slots.
 */
package com.norletia.pro

import com.norletia.pro.browser.BrowserUiState

internal class PipSnapshotMapper {
    fun snapshot(s: String, state: BrowserUiState): List<Any?> {
        val m = state.mainVideo
        return listOf(
            s,
            state.activeTabId,
            state.showHome,
            m?.hasElement, m?.videoWidth, m?.videoHeight, m?.y, m?.h,
        )
    }
}
