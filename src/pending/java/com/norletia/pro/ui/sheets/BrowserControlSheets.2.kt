package com.norletia.pro.ui.sheets

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.ui.overlay.AlertDialog
import com.norletia.pro.ui.theme.Glass


/** Asks the user whether the current site may use the requested permissions. */
@Composable
fun SitePermissionDialog(state: BrowserUiState, vm: BrowserViewModel) {
    // Drawn only while a prompt is pending; with none, this composes nothing.
    val prompt = state.sitePermissionPrompt ?: return
    val g = Glass.container
    // Dismissing by back press or outside tap answers false, the same as Block, so closing the
    // dialog never grants the permissions.
    AlertDialog(
        onDismissRequest = { vm.answerSitePermission(false) },
        confirmButton = {
            TextButton(onClick = { vm.answerSitePermission(true) }) { Text("Allow") }
        },
        dismissButton = {
            TextButton(onClick = { vm.answerSitePermission(false) }) { Text("Block") }
        },
        title = { Text("Allow ${prompt.origin}?", color = Ink) },
        text = { Text("This site wants to use: ${prompt.labels.joinToString(", ")}", color = InkMuted) },
        containerColor = g,
    )
}
