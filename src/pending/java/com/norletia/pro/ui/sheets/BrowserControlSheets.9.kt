package com.norletia.pro.ui.sheets

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.ImageMenuTarget
import com.norletia.pro.ui.overlay.ModalBottomSheet
import com.norletia.pro.ui.theme.Glass
import com.norletia.pro.ui.theme.glassPanel

@Composable
fun ImageMenuSheet(state: BrowserUiState, vm: BrowserViewModel) {
    // The sheet shows only while state.imageMenu is set, and closing the menu clears it, so this
    // returns before any sheet is built.
    val target = state.imageMenu ?: return
    val context = LocalContext.current

    ModalBottomSheet(
        onDismissRequest = { vm.closeImageMenu() },
        containerColor = Glass.container,
        contentColor = Glass.ink,
        scrimColor = Color(0x33000000),
    ) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 24.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                AsyncImage(
                    model = target.imageUrl,
                    contentDescription = null,
                    modifier = Modifier.size(64.dp).clip(RoundedCornerShape(12.dp)),
                    contentScale = ContentScale.Crop,
                )
                Spacer(Modifier.width(12.dp))
                // A data: URL carries the whole encoded image, so it is shown as a fixed label
                // instead; other URLs are cut to three lines.
                Text(
                    text = if (target.imageUrl.startsWith("data:")) "Embedded image" else target.imageUrl,
                    color = Glass.inkMuted,
                    fontSize = 12.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 3,
                )
            }
            Spacer(Modifier.height(10.dp))
            // Rows appear in list order. Padding on the outside of clickable leaves a 4dp
            // untappable gap between panels, while the inner padding stays part of the tap area.
            listOf<Pair<String, () -> Unit>>(
                "3D view" to { view3d(context, vm, target) },
                "Open image in new tab" to { openImageInNewTab(vm) },
                "Copy image" to { copyImage(vm) },
                "Download image" to { downloadImage(vm) },
                "Share image" to { shareImage(vm) },
            ).forEach { (label, action) ->
                Text(
                    label,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp)
                        .glassPanelCompat()
                        .clickable { action() }
                        .padding(horizontal = 14.dp, vertical = 13.dp),
                    color = Glass.ink,
                    fontSize = 16.sp,
                )
            }
        }
    }
}

/**
 * The target is passed in, so closing the menu after starting the activity does not change which
 * image opens.
 */
private fun view3d(context: Context, vm: BrowserViewModel, target: ImageMenuTarget) {
    OpenHoloViewerAction(context, vm, target)()
    vm.closeImageMenu()
}

/**
 * Each action calls the view model first and then closes the menu.
 */
private fun openImageInNewTab(vm: BrowserViewModel) { vm.imageOpenInNewTab(); vm.closeImageMenu() }
private fun copyImage(vm: BrowserViewModel) { vm.imageCopy(); vm.closeImageMenu() }
private fun downloadImage(vm: BrowserViewModel) { vm.imageDownload(); vm.closeImageMenu() }
private fun shareImage(vm: BrowserViewModel) { vm.imageShare(); vm.closeImageMenu() }

/**
 * Every row uses this same 14dp rounded glass panel.
 */
private fun Modifier.glassPanelCompat(): Modifier = this.glassPanel(RoundedCornerShape(14.dp))
