/*
 * Renders one plug-in card for a lazy grid. The index picks a manifest. The tracked installed
 * list, read from a Compose State, and the package store then decide which buttons the card shows:
 * Install alone, or Enable/Disable, Remove and Update. Each click is handed to an action object
 * built with the shared coroutine scope, view model and context. Because the State value is read
 * during composition, the card recomposes when the installed list changes.
 */
package com.norletia.pro.extensions

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.extensions.store.InstalledExt
import com.norletia.pro.mirror.NxtManifest
import com.norletia.pro.mirror.NxtPackageStore
import com.norletia.pro.ui.theme.NorletiaColors
import kotlinx.coroutines.CoroutineScope

/* Lazy grid content lambdas for the plug-in grid */

internal class ExtensionsGridItemContent(
    private val items: List<NxtManifest>,
    private val ctx: Context,
    private val installedDelegate: State<List<InstalledExt>>,
    private val coroutineScope: CoroutineScope,
    private val vm: BrowserViewModel,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyGridItemScope,
        index: Int,
    ) {
        // The grid must pass an index below items.size, or this lookup throws.
        val m = items[index]
        var rowInst = installedDelegate.value.find { it.id == m.id }
        if (rowInst == null && NxtPackageStore.isInstalled(ctx, m.id)) {
            rowInst = installedDelegate.value.find { it.id == m.id }
        }
        // Install appears only when neither the tracked list nor the package store knows the id.
        // For example, a package on disk with no list entry gives showInstall false while rowInst
        // stays null.
        val showInstall = rowInst == null && !NxtPackageStore.isInstalled(ctx, m.id)
        // The tag embeds the manifest id, so each card can be found by its plug-in.
        Row(
            modifier = card().testTag("nxt_plug_${m.id}"),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(m.name, color = NorletiaColors.onCard, fontWeight = FontWeight.SemiBold)
                Text("Free · .nxt · ${m.category}", color = NorletiaColors.onCardMuted, fontSize = 11.sp)
                Text(m.description, color = NorletiaColors.onCardMuted, fontSize = 12.sp)
            }
            if (showInstall) {
                TextButton(onClick = InstallPlugin(coroutineScope, vm, ctx, m)) {
                    Text("Install")
                }
            } else {
                // A package without a tracked entry counts as enabled
                val en = rowInst?.enabled ?: true
                // rowInst may be null here and is passed through together with the state shown on
                // the button.
                TextButton(onClick = ToggleExtensionEnabled(rowInst, en)) {
                    Text(if (en) "Disable" else "Enable")
                }
                TextButton(onClick = UninstallAction(ctx, m, vm)) { Text("Remove") }
                // Update reuses the install action with the same manifest.
                TextButton(onClick = InstallPlugin(coroutineScope, vm, ctx, m)) { Text("Update") }
            }
        }
    }
}
