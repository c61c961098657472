/*
 * Shows a text-zoom dialog whenever the shared ZoomUi.open flag is true. ZoomHost reads
 * textZoomPercent from the view model state and shows it in the title. Its buttons step the zoom
 * by 10 or reset it to 100 through setTextZoom, and closing or dismissing the dialog clears the
 * flag.
 */
package com.norletia.pro.ui.menu

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.ui.overlay.AlertDialog
import com.norletia.pro.browser.setTextZoom

/** Shared open state of the zoom UI. */
object ZoomUi {
    /**
     * Backed by Compose snapshot state, so setting it from anywhere recomposes ZoomHost.
     */
    var open by mutableStateOf(false)
}

@Composable
fun ZoomHost(vm: BrowserViewModel) {
    // Returns before collecting state, so nothing is observed while the dialog is closed.
    if (!ZoomUi.open) return

    // Collecting here recomposes the dialog after each setTextZoom, so the title and the steps use
    // the new value.
    val z = vm.state.collectAsState().value.textZoomPercent

    AlertDialog(
        onDismissRequest = { ZoomUi.open = false },
        confirmButton = { Button(onClick = { ZoomUi.open = false }) { Text("Close") } },
        title = { Text("Zoom  " + z + "%") },
        text = {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Steps from the value read at this composition, e.g. 110 sends 100.
                Button(
                    onClick = { vm.setTextZoom(z - 10) },
                    modifier = Modifier.testTag("zoom_out")
                ) { Text("-") }
                OutlinedButton(
                    onClick = { vm.setTextZoom(100) },
                    modifier = Modifier.testTag("zoom_reset")
                ) { Text("100") }
                Button(
                    onClick = { vm.setTextZoom(z + 10) },
                    modifier = Modifier.testTag("zoom_in")
                ) { Text("+") }
            }
        }
    )
}
