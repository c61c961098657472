/*
 * Button label that shows how many items the next share batch holds.
 */
package com.norletia.pro.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.norletia.pro.downloads.NorletiaDownloads

@Composable
private fun RowScope.SendNextButtonContent(q: NorletiaDownloads.ShareQueue) {
    // q.next must be a valid index into batches, or this lookup throws.
    Text("Send next ${q.batches[q.next].size}")
}
