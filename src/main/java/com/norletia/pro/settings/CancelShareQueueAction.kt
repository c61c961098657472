/*
 * Zero-argument callback that cancels the pending share queue in NorletiaDownloads.
 */
package com.norletia.pro.settings

import com.norletia.pro.downloads.NorletiaDownloads

private object CancelShareQueueAction : () -> Unit {
    override fun invoke() { NorletiaDownloads.cancelShareQueue() }
}
