/*
 * Pauses each selected download by id through NorletiaDownloads.
 */
package com.norletia.pro.settings

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.norletia.pro.downloads.NorletiaDownloads

private class PauseSelectedAction(private val selected: SnapshotStateList<String>) : () -> Unit {
    override fun invoke() {
        // The loop runs over a copy, so the live selection list can change during it without
        // disturbing the loop.
        selected.toList().forEach { NorletiaDownloads.pause(it) }
    }
}
