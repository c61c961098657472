/*
 * Callback that resumes paused selected downloads and retries failed or canceled ones, looking up
 * each selected id in the given item list.
 */
package com.norletia.pro.settings

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.norletia.pro.downloads.NorletiaDownloads
import com.norletia.pro.downloads.DlItem
import com.norletia.pro.downloads.DlStatus

private class ResumeOrRetrySelectedAction(
    private val selected: SnapshotStateList<String>,
    private val norletiaItems: List<DlItem>
) : () -> Unit {
    override fun invoke() {
        selected.toList().forEach { id ->
            val item = norletiaItems.firstOrNull { it.id == id } ?: return@forEach
            if (item.status == DlStatus.PAUSED) NorletiaDownloads.resume(id)
            else if (item.status == DlStatus.FAILED || item.status == DlStatus.CANCELED) NorletiaDownloads.retry(id)
        }
    }
}
