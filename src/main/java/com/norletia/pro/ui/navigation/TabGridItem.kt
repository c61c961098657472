/*
 * Draws one cell of the tab switcher's grid: a thumbnail loaded off the main thread, the tab's
 * title, and a border that marks the active tab. A tap makes that tab active in the view model and
 * then closes the switcher. loadTabThumb reads the saved bitmap through TabThumbs and wraps it as
 * a Compose image.
 */
package com.norletia.pro.ui.navigation

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.TabThumbs
import com.norletia.pro.browser.toggleTabSwitcher
import com.norletia.pro.data.model.BrowserTab
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The tab's saved thumbnail (memory first, then disk), or null when it has none. */
internal fun loadTabThumb(ctx: Context, tab: BrowserTab): ImageBitmap? =
    TabThumbs.get(ctx, tab.id)?.asImageBitmap()

/** One cell of the switcher's tab grid: thumbnail and title; a tap switches to the tab. */
@Composable
internal fun TabGridItem(shown: List<BrowserTab>, state: BrowserUiState, purple: Long, vm: BrowserViewModel, idx: Int) {
    // idx must lie inside shown, or this lookup throws.
    val tab = shown[idx]
    val active = tab.id == state.activeTabId
    val ctx = LocalContext.current
    // Keyed on tab id and URL, so another tab or a navigation restarts the load. The value starts
    // null and changes only when a load assigns it.
    val thumb by produceState<ImageBitmap?>(null, tab.id, tab.url) {
        // A blank URL skips loading. The read runs on Dispatchers.IO because it may reach the
        // disk.
        if (tab.url.isNotBlank()) value = withContext(Dispatchers.IO) { loadTabThumb(ctx, tab) }
    }
    // The active tab gets a 2.dp border in the given purple ARGB value; the others get 1.dp in
    // light grey.
    Column(
        Modifier
            .fillMaxWidth()
            .border(if (active) 2.dp else 1.dp, if (active) Color(purple) else Color(0xFFDDDDDD), RoundedCornerShape(12.dp))
            .clickable {
                vm.switchTab(tab.id)
                vm.toggleTabSwitcher(false)
            }
            .padding(8.dp)
    ) {
        // With no thumbnail, the image row is left out and the title sits alone at the top of the
        // cell.
        thumb?.let { Image(it, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxWidth().height(96.dp)) }
        // Titles longer than two lines are cut off at two.
        Text(tab.title, color = Color(0xFF1B1F2A), fontSize = 13.sp, maxLines = 2)
    }
}
