package com.norletia.pro.ui.sheets

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.ui.overlay.AlertDialog
import com.norletia.pro.ui.theme.Glass

@Composable
fun AdWhitelistDialog(state: BrowserUiState, vm: BrowserViewModel) {
    // Visibility is driven only by the state flag, so nothing is composed while it is false.
    if (!state.showAdWhitelist) return
    // Dismissing and Done both just close; each removal takes effect on its own.
    AlertDialog(
        onDismissRequest = { vm.openAdWhitelist(false) },
        confirmButton = { TextButton({ vm.openAdWhitelist(false) }) { Text("Done") } },
        title = { Text("Always-allowed sites") },
        text = {
            if (state.adAllowHosts.isEmpty()) Text("No sites allowed. Switch “Ads on this site” to Allowed to add one.")
            else Column {
                state.adAllowHosts.forEach { h ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Weight gives the host name the spare width, keeping Remove at the row's
                        // end.
                        Text(h, modifier = Modifier.weight(1f))
                        // Remove resets the host's policy to "default" instead of editing the list
                        // here; the rows always mirror whatever adAllowHosts holds.
                        TextButton({ vm.setHostAdPolicy(h, "default") }) { Text("Remove") }
                    }
                }
            }
        },
        containerColor = Glass.container,
    )
}
