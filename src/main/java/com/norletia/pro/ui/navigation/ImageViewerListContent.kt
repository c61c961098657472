/*
 * Lists every URL in the UI state's imageViewerUrls as a clickable text row inside a lazy column.
 * Tapping a row calls closeImageViewer first. Only after that does it navigate the view model to
 * the tapped URL.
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
import com.norletia.pro.browser.closeImageViewer

internal class ImageViewerListContent(
    private val state: State<BrowserUiState>,
    private val vm: BrowserViewModel
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // Rows are addressed only by index. Each row reads its URL again from the current state
        // when it composes.
        lazyColumn.items(state.value.imageViewerUrls.size) { idx ->
            val url = state.value.imageViewerUrls[idx]
            // Long URLs are cut to two lines at 11 sp, so the full address may not be visible.
            Text(
                url,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        vm.closeImageViewer()
                        vm.navigateTo(url)
                    }
                    .padding(vertical = 4.dp),
                fontSize = 11.sp,
                maxLines = 2
            )
        }
    }
}
