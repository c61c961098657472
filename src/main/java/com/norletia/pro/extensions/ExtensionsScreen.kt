/*
 * Renders the extension management screen, with four tabs: a bundled store catalog, the installed
 * extensions, quick scripts from the browser state, and a plugin catalog. It also hosts the dialog
 * for an open extension popup. Installed extensions, badges and the open popup come from
 * StateFlows on ExtStore and ExtRuntime. Card actions write straight back to those stores, and the
 * cards redraw when the flows emit, so they keep no copy of their own. Local state is limited to
 * the chosen tab, the search text, the single expanded installed card and unsaved site-list text.
 * Picked files are read on the IO dispatcher and installed, and the outcome is shown through the
 * view model's toast.
 */
package com.norletia.pro.extensions

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.DialogProperties
import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.extensions.store.CatalogExt
import com.norletia.pro.extensions.store.ExtManifest
import com.norletia.pro.extensions.store.ExtRuntime
import com.norletia.pro.extensions.store.ExtStore
import com.norletia.pro.extensions.store.InstalledExt
import com.norletia.pro.browser.toggleExtension
import com.norletia.pro.mirror.NxtPackageStore
import com.norletia.pro.ui.overlay.Dialog
import com.norletia.pro.ui.theme.NorletiaColors
import com.norletia.pro.ui.theme.norletiaScreenBackground
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun ExtensionsScreen(state: BrowserUiState, vm: BrowserViewModel) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Make sure the store is initialised; failures are ignored.
    LaunchedEffect(Unit) { runCatching { ExtStore.init(ctx) } }
    // Collecting here recomposes the whole screen whenever the installed list changes, which keeps
    // the tab label count and the card states current.
    val installed by ExtStore.installed.collectAsState()
    val badges by ExtStore.badges.collectAsState()
    // The catalog is read once per time this screen enters composition and is not refreshed while
    // it stays on screen.
    val catalog = remember { ExtStore.catalog(ctx) }
    // Tab indices are 0 Store, 1 Installed, 2 Quick scripts and 3 Free Plugins, matching the order
    // of the chip labels below.
    var tab by remember { mutableIntStateOf(0) }
    var search by remember { mutableStateOf("") }
    // Holds the id of the single expanded installed card, or null when none is expanded, so
    // opening one card collapses any other.
    var expanded by remember { mutableStateOf<String?>(null) }
    val active = state.tabs.find { it.id == state.activeTabId }
    // Becomes an empty string when no tab matches activeTabId, which hides the per-site button on
    // the installed cards.
    val activeUrl = active?.url.orEmpty()

    // OpenDocument hands back null when the user cancels the picker, and that case is dropped
    // without a toast.
    val importer = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        scope.launch {
            // The coroutine runs in this screen's composition scope, so leaving the screen cancels
            // an import that is still in progress.
            importPickedFile(ctx, uri, vm)
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .norletiaScreenBackground()
            .padding(16.dp)
            .testTag("ext_store")
    ) {
        Text("Extension Store", color = NorletiaColors.textPrimary, fontSize = 22.sp,
            fontWeight = FontWeight.Bold)
        Text(
            "NxT's own extension runtime: content scripts, background pages, popups, storage, " +
                "per-site access and network block rules. Many simple Chrome extensions (.zip / " +
                ".crx) load; extensions that need unsupported Chrome APIs will not fully work.",
            color = NorletiaColors.textMuted, fontSize = 12.sp,
            modifier = Modifier.padding(top = 4.dp, bottom = 8.dp)
        )

        // Store / Installed / Quick scripts / Free Plugins tabs.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The chip index doubles as the tab value, so reordering these labels changes which
            // branch of the grid's when block each chip opens.
            listOf("Store", "Installed (${installed.size})", "Quick scripts", "Free Plugins").forEachIndexed { i, t ->
                FilterChip(
                    selected = tab == i, onClick = { tab = i },
                    label = { Text(t) },
                    modifier = Modifier.padding(end = 6.dp).testTag("ext_tab_$i")
                )
            }
            Spacer(Modifier.weight(1f))
            // Any MIME type can be picked; deciding whether the bytes form a valid package is left
            // to ExtStore.installPackage.
            TextButton(onClick = { importer.launch(arrayOf("*/*")) }, modifier = Modifier.testTag("ext_import")) { Text("Import") }
        }

        // Search is hidden on Quick scripts (tab 2), which is also the only branch that ignores
        // the search text; the typed text is kept across tabs.
        if (tab < 2 || tab == 3) {
            OutlinedTextField(
                value = search, onValueChange = { search = it },
                modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp).testTag("ext_search"),
                placeholder = { Text("Search") },
                singleLine = true
            )
        }

        // Plugin catalog for the Free Plugins tab; reloaded when the tab changes.
        val plugs = remember(tab) { runCatching { NxtPackageStore.catalog(ctx, "plugin") }.getOrDefault(emptyList()) }
        // Adaptive columns fit as many 320dp-minimum columns as the width allows, so a phone shows
        // one column and a wide screen shows several.
        LazyVerticalGrid(columns = GridCells.Adaptive(320.dp),
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            when (tab) {
                0 -> { // Store catalog
                    // Filtering by name or description is repeated per tab through match, so the
                    // same query narrows whichever list is showing.
                    val list = catalog.filter { match(search, it.manifest.name, it.manifest.description) }
                    // Lazy grid keys must be unique, so two catalog entries with the same id
                    // cannot be shown together.
                    items(list, key = { it.id }) { c ->
                        val inst = installed.firstOrNull { it.id == c.id }
                        CatalogCard(c, inst, onInstall = {
                            InstallExtensionAction(scope, vm, ctx, c)()
                        })
                    }
                }
                1 -> { // Installed (incl. user-imported)
                    // The empty message appears only when nothing is installed at all; when a
                    // search filters out every entry, the grid shows nothing.
                    if (installed.isEmpty()) item(span = { GridItemSpan(maxLineSpan) }) {
                        Text("Nothing installed yet.", color = NorletiaColors.textMuted, fontSize = 12.sp)
                    }
                    val list = installed.filter { match(search, it.manifest.name, it.manifest.description) }
                    items(list, key = { it.id }) { e ->
                        InstalledCard(e, badges[e.id].orEmpty(), activeUrl,
                            expanded = expanded == e.id,
                            onToggle = { expanded = if (expanded == e.id) null else e.id },
                            onRemove = { ExtStore.uninstall(ctx, e.id) })
                    }
                }
                3 -> { // Free Plugins
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        Text("Free plugins", color = NorletiaColors.textMuted, fontSize = 12.sp)
                    }
                    val list = plugs.filter { match(search, it.name, it.description) }
                    // The index-based items overload is used with a key taken from the same
                    // filtered list, so keys stay tied to plugin ids.
                    items(list.size, key = { list[it].id }) { i ->
                        ExtensionsGridItemContent(list, ctx, ExtStore.installed.collectAsState(), scope, vm)(this, i)
                    }
                }
                else -> { // Quick scripts
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        Text("Quick scripts", color = NorletiaColors.textMuted, fontSize = 12.sp)
                    }
                    // Quick scripts come from BrowserUiState, not ExtStore, and are toggled
                    // through the view model, so they are a separate list from the installed
                    // extensions.
                    items(state.extensions, key = { it.id }) { x ->
                        Row(card(), verticalAlignment = Alignment.CenterVertically) {
                            Text(x.name, modifier = Modifier.weight(1f), color = NorletiaColors.onCard)
                            Switch(checked = x.enabled, onCheckedChange = { vm.toggleExtension(x.id) })
                        }
                    }
                }
            }
        }
    }
}

/**
 * Clipping comes before background so the fill follows the rounded shape. The border reuses the
 * same 14dp shape, and the padding comes last so content sits inside the border.
 */
internal fun card(): Modifier = Modifier
    .fillMaxWidth()
    .clip(RoundedCornerShape(14.dp))
    .background(NorletiaColors.card)
    .border(1.dp, NorletiaColors.cardBorder, RoundedCornerShape(14.dp))
    .padding(12.dp)

@Composable
private fun CatalogCard(ext: CatalogExt, installed: InstalledExt?, onInstall: () -> Unit) {
    Column(card().testTag("ext_cat_${ext.id}")) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(ext.manifest.name, color = NorletiaColors.onCard, fontWeight = FontWeight.SemiBold)
                Text("v${ext.manifest.version} · ${ext.category}", color = NorletiaColors.onCardMuted,
                    fontSize = 11.sp)
            }
            when {
                installed == null -> Button(onClick = onInstall,
                    modifier = Modifier.testTag("ext_install_${ext.id}")) { Text("Install") }
                // Any difference in the version strings counts, not only a newer catalog version;
                // for example, installed "1.0" against catalog "1.0.1" shows Update, and the same
                // onInstall runs.
                installed.manifest.version != ext.manifest.version ->
                    OutlinedButton(onClick = onInstall) { Text("Update") }
                else -> Text("Installed ✓", color = NorletiaColors.teal, fontSize = 12.sp)
            }
        }
        // Drops everything up to the first "] ", so "[Privacy] Blocks trackers" shows "Blocks
        // trackers"; substringAfter returns the whole text when the delimiter is absent.
        Text(ext.manifest.description.substringAfter("] "), color = NorletiaColors.onCardMuted,
            fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
        // human-readable permission list
        Text(permLine(ext.manifest), color = NorletiaColors.onCardMuted, fontSize = 10.sp,
            modifier = Modifier.padding(top = 4.dp))
    }
}

/**
 * Builds a one-line summary: runtime features first (page scripts, background, popup, block
 * rules), then the declared permissions as written, joined by " · ". For example, a manifest with
 * one content script and permission "storage" gives "page scripts · storage".
 */
private fun permLine(m: ExtManifest): String {
    val parts = mutableListOf<String>()
    if (m.contentScripts.isNotEmpty()) parts += "page scripts"
    if (m.hasBackground) parts += "background"
    if (m.popup != null) parts += "popup"
    if (m.dnr.isNotEmpty()) parts += "block rules"
    parts += m.permissions
    // Only a manifest with no features and no permissions reaches the "no permissions" fallback.
    return parts.joinToString(" · ").ifEmpty { "no permissions" }
}

@Composable
internal fun InstalledCard(ext: InstalledExt, badge: String, activeUrl: String,
                          expanded: Boolean, onToggle: () -> Unit, onRemove: () -> Unit) {
    // The drafts are keyed on id and expanded, so they are reseeded from the stored lists each
    // time the card opens, and unsaved edits are lost when it collapses. Changes to the stored
    // lists made while the card is open do not reach the fields.
    var allow by remember(ext.id, expanded) { mutableStateOf(ext.allowSites.joinToString(", ")) }
    var block by remember(ext.id, expanded) { mutableStateOf(ext.blockedSites.joinToString(", ")) }
    Column(card().testTag("ext_inst_${ext.id}")) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Only the title column toggles expansion; taps on the switch or the buttons do not.
            Column(Modifier.weight(1f).clickable { onToggle() }) {
                Text(ext.manifest.name + (if (badge.isNotBlank()) "  [$badge]" else ""),
                    color = NorletiaColors.onCard, fontWeight = FontWeight.SemiBold)
                Text(
                    "v${ext.manifest.version} · MV${ext.manifest.manifestVersion}" +
                        (if (ext.bundled) " · NxT starter" else " · from file") +
                        (if (expanded) " ▲" else " ▼"),
                    color = NorletiaColors.onCardMuted, fontSize = 11.sp
                )
            }
            // The checked value comes from ext, so the switch moves only after ExtStore.setEnabled
            // causes the installed flow to emit an updated entry.
            Switch(checked = ext.enabled, onCheckedChange = { ExtStore.setEnabled(ext.id, it) },
                modifier = Modifier.testTag("ext_enable_${ext.id}"),
                colors = SwitchDefaults.colors(checkedTrackColor = NorletiaColors.teal))
        }

        // quick-access buttons
        Row {
            if (ext.manifest.popup != null) {
                // Popup and Options are disabled while the extension is off, but the per-site
                // button below stays usable.
                TextButton(onClick = { ExtRuntime.openPopup(ext.id) },
                    modifier = Modifier.testTag("ext_popup_${ext.id}"),
                    enabled = ext.enabled) { Text("Popup") }
            }
            if (ext.manifest.optionsPage != null) {
                TextButton(onClick = { ExtRuntime.openOptions(ext.id) }, enabled = ext.enabled) { Text("Options") }
            }
            // The prefix check admits both http and https pages; other schemes and an empty URL
            // hide the per-site button.
            if (activeUrl.startsWith("http")) {
                TextButton(onClick = { ExtStore.toggleSite(ext.id, activeUrl) }) {
                    // The label reflects the current state for the active URL's host, and the
                    // click asks ExtStore.toggleSite to flip it.
                    Text(if (ext.siteAllowed(activeUrl)) "Pause on ${ExtStore.host(activeUrl)}"
                    else "Allow on ${ExtStore.host(activeUrl)}")
                }
            }
        }

        if (expanded) {
            // description + permissions review
            Text(ext.manifest.description, color = NorletiaColors.onCardMuted, fontSize = 12.sp)

            // Per-site access editor
            Text("Site access", color = NorletiaColors.onCard, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(top = 8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Site mode is compared as a plain string, so a value other than "all" or "list"
                // leaves both radio buttons unselected.
                RadioButton(selected = ext.siteMode == "all",
                    onClick = { ExtStore.setSiteMode(ext.id, "all") })
                Text("All matching sites", color = NorletiaColors.onCard, fontSize = 12.sp)
                RadioButton(selected = ext.siteMode == "list",
                    onClick = { ExtStore.setSiteMode(ext.id, "list") })
                Text("Only listed sites", color = NorletiaColors.onCard, fontSize = 12.sp)
            }
            // The allowed-sites field is shown only in list mode, but Save still sends whatever
            // the allow draft holds.
            if (ext.siteMode == "list") {
                OutlinedTextField(value = allow, onValueChange = { allow = it },
                    label = { Text("Allowed sites") },
                    modifier = Modifier.fillMaxWidth())
            }
            OutlinedTextField(value = block, onValueChange = { block = it },
                label = { Text("Blocked sites") },
                modifier = Modifier.fillMaxWidth())
            // Each draft is split on commas and trimmed, so "a.com, b.com" becomes ["a.com",
            // "b.com"]; empty entries, such as those left by a trailing comma, are passed on as
            // empty strings.
            TextButton(onClick = {
                ExtStore.setSites(ext.id,
                    allow.split(',').map { it.trim() },
                    block.split(',').map { it.trim() })
            }) { Text("Save sites") }

            // Incognito toggle
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Allow in Incognito", modifier = Modifier.weight(1f), color = NorletiaColors.onCard,
                    fontSize = 12.sp)
                Switch(checked = ext.incognito, onCheckedChange = { ExtStore.setIncognito(ext.id, it) })
            }
            Text(
                "Matches: ${ext.manifest.contentScripts.flatMap { it.matches }.distinct().joinToString().ifEmpty { "—" }}",
                color = NorletiaColors.onCardMuted, fontSize = 11.sp
            )
            Text("Permissions: ${permLine(ext.manifest)}",
                color = NorletiaColors.onCardMuted, fontSize = 11.sp)
            // Features the manifest lists as unsupported are named in amber so the user knows
            // which parts will not work.
            if (ext.manifest.unsupported.isNotEmpty()) {
                Text("Not supported by NxT (those features will not work): " +
                        ext.manifest.unsupported.joinToString(),
                    color = Color(0xFFB45309), fontSize = 11.sp)
            }
            Text("Never runs in Tor tabs.", color = NorletiaColors.onCardMuted, fontSize = 11.sp)
            OutlinedButton(onClick = onRemove,
                modifier = Modifier.padding(top = 6.dp).testTag("ext_remove_${ext.id}")) { Text("Remove") }
        }
    }
}

/** Shows the open extension popup in a dialog. */
@Composable
fun ExtPopupHost() {
    // The runtime publishes an open popup as a pair of extension id and view; null means no popup,
    // so nothing is drawn.
    val pop = ExtRuntime.popup.collectAsState().value ?: return
    val id = pop.first
    val view = pop.second
    // A popup whose extension is no longer in the store is not shown, even while the runtime still
    // reports it.
    val ext = ExtStore.get(id) ?: return
    Dialog(
        onDismissRequest = ClosePopupOnDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // With the platform default width turned off, the panel takes 92% of the window width,
        // capped at 460dp, and at most 620dp of height.
        Column(
            Modifier
                .widthIn(max = 460.dp)
                .fillMaxWidth(0.92f)
                .heightIn(max = 620.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(Color.White)
                .testTag("ext_popup")
        ) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // The header prefers the manifest's action title over its name, and either one
                // goes through ExtStore.localize.
                val name = ExtStore.localize(ext, ext.manifest.actionTitle ?: ext.manifest.name)
                Text(name, modifier = Modifier.weight(1f),
                    color = Color(0xFF0A1F3D), fontWeight = FontWeight.SemiBold)
                TextButton(onClick = ClosePopupOnClick) { Text("Close") }
            }
            // Keying on id and view discards the old web view and builds a new one through the
            // factory whenever a different popup or view opens; PopupWebViewRelease runs for the
            // view that is removed.
            key(id, view) {
                AndroidView(
                    factory = PopupWebViewFactory(id, view),
                    modifier = Modifier.fillMaxWidth().heightIn(280.dp, 560.dp),
                    onRelease = PopupWebViewRelease(id)
                )
            }
        }
    }
}

/**
 * A blank query matches every item; otherwise the test is a case-insensitive substring check on
 * either field, so "ad" matches "AdBlock".
 */
private fun match(q: String, a: String, b: String): Boolean =
    q.isBlank() || a.contains(q, true) || b.contains(q, true)

/** Installs a picked .zip/.crx/.nxt package and reports the outcome as a toast. */
private suspend fun importPickedFile(ctx: Context, uri: Uri, vm: BrowserViewModel) {
    // The whole file is read into memory and installed on the IO dispatcher. runCatching turns a
    // null input stream (through the !!) or any install error into a failure result.
    val result = withContext(Dispatchers.IO) {
        runCatching { ExtStore.installPackage(ctx, ctx.contentResolver.openInputStream(uri)!!.use { it.readBytes() }) }
    }
    // The toast runs after withContext returns, on the caller's dispatcher. A failure whose
    // exception has no message reads "Could not install: null".
    vm.toast(result.fold({ "Installed ${it.manifest.name}" }, { "Could not install: ${it.message}" }))
}
