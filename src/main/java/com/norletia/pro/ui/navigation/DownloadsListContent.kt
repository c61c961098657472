/*
 * Fills a lazy column with one clickable text row for each entry in the UI state's downloads list.
 * Each entry splits into a file name, shown in teal, and a URL. Tapping a row first calls
 * openDownloads(false). It then navigates only when the URL starts with "http".
 */
package com.norletia.pro.ui.navigation

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.ui.theme.NorletiaColors
import com.norletia.pro.browser.openDownloads

internal class DownloadsListContent(
    private val state: State<BrowserUiState>,
    private val vm: BrowserViewModel
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // The row count and each row's contents are both read from state.value, and each row looks
        // up its entry again by index.
        lazyColumn.items(state.value.downloads.size) { idx ->
            val (fn, url) = state.value.downloads[idx]
            Text(
                fn,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        vm.openDownloads(false)
                        // The prefix check also matches "https". Any other URL gets only the
                        // openDownloads(false) call, with no navigation.
                        if (url.startsWith("http")) vm.navigateTo(url)
                    }
                    .padding(vertical = 6.dp),
                color = NorletiaColors.teal,
                fontSize = 13.sp
            )
        }
    }
}
