/*
 * Shows a bottom sheet that lists the pages saved on this device and lets the user open, share,
 * rename or delete each one, with an optional shortcut to a print-to-PDF hint. It first reads the
 * view model's state to check whether the active tab is incognito; if so, the PIN gate must pass
 * before anything else is drawn. It then collects the saved-page list from SavedPages and shows
 * either an empty message or a scrolling list. Open and share call the view model straight away,
 * while rename and delete only store the chosen page in local state, which brings up a dialog
 * whose buttons make the view-model call and clear that state. Every way of closing the sheet goes
 * through openSavedPages(false).
 */
package com.norletia.pro.ui.sheets

import androidx.compose.material3.ExperimentalMaterial3Api
import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.privacy.IncognitoPinGate
import com.norletia.pro.saved.SavedPage
import com.norletia.pro.saved.SavedPages
import com.norletia.pro.saved.SavedPagesIndex
import com.norletia.pro.ui.glass.GlassIcon
import com.norletia.pro.ui.overlay.AlertDialog
import com.norletia.pro.ui.overlay.ModalBottomSheet
import com.norletia.pro.ui.theme.Glass
import com.norletia.pro.ui.theme.GlossTone
import com.norletia.pro.ui.theme.glossSurface
import com.norletia.pro.browser.deleteSavedPage
import com.norletia.pro.browser.openPrintPdfHint
import com.norletia.pro.browser.openSavedPage
import com.norletia.pro.browser.openSavedPages
import com.norletia.pro.browser.renameSavedPage
import com.norletia.pro.browser.shareSavedPage

/**
 * canPrint only decides whether the header shows the Print to PDF button; the list itself does not
 * depend on it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SavedPagesSheet(vm: BrowserViewModel, canPrint: Boolean) {
    // The context is needed only to resolve each page's cached favicon file.
    val context = LocalContext.current
    val state by vm.state.collectAsState()
    // This is true only when some tab's id equals activeTabId and that tab is incognito; with no
    // matching tab the safe call yields null, and null == true gives false.
    val isIncognito = state.tabs.firstOrNull { it.id == state.activeTabId }?.isIncognito == true
    // Incognito tabs need the PIN before the list is shown; leaving the gate closes the sheet.
    if (isIncognito && !IncognitoPinGate({ vm.openSavedPages(false) })) return
    // The list always shows whatever SavedPages.pages currently holds, so it redraws whenever that
    // flow emits.
    val pages by SavedPages.pages.collectAsState()
    // renaming and deleting each hold the page a dialog acts on, and null means that dialog is
    // hidden; at most one page per dialog is held at a time.
    var renaming by remember { mutableStateOf<SavedPage?>(null) }
    var deleting by remember { mutableStateOf<SavedPage?>(null) }

    // The theme colours are read once here and reused by the header, the rows and the empty
    // message.
    val container = Glass.container
    val ink = Glass.ink
    val inkMuted = Glass.inkMuted

    ModalBottomSheet(
        onDismissRequest = { vm.openSavedPages(false) },
        shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
        containerColor = container,
        contentColor = ink,
    ) {
        // navigationBarsPadding keeps the last row clear of the system navigation bar at the
        // bottom of the sheet.
        Column(Modifier.fillMaxWidth().navigationBarsPadding().padding(start = 16.dp, end = 16.dp, bottom = 12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Saved pages", fontSize = 18.sp, fontWeight = FontWeight.SemiBold, color = ink,
                    modifier = Modifier.weight(1f))
                if (canPrint) {
                    // One click first closes this sheet and then asks for the print hint, in that
                    // order.
                    TextButton(onClick = { vm.openSavedPages(false); vm.openPrintPdfHint() }) { Text("Print to PDF…") }
                }
            }
            Text(
                "Saved exactly as they looked (web archive), stored only on this device. They open offline.",
                color = inkMuted, fontSize = 12.sp,
            )
            Spacer(Modifier.height(10.dp))

            // With no pages, a hint about Menu › Save page replaces the list, padded vertically.
            if (pages.isEmpty()) {
                Text(
                    "No saved pages yet. Open a page and use Menu › Save page.",
                    color = inkMuted, fontSize = 13.sp,
                    modifier = Modifier.padding(vertical = 24.dp),
                )
            } else {
                // heightIn caps the list at 460dp, so a long list scrolls inside the sheet instead
                // of growing it.
                LazyColumn(
                    modifier = Modifier.heightIn(max = 460.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Keying rows by page id keeps each row's remembered favicon tied to its page
                    // when pages are added or removed; Compose rejects duplicate keys, so ids must
                    // be unique.
                    items(pages, key = { it.id }) { page ->
                        Row(
                            Modifier.fillMaxWidth()
                                .glossSurface(RoundedCornerShape(16.dp), GlossTone.Glass, 2.dp)
                                .clickable { vm.openSavedPage(page) }
                                .padding(horizontal = 10.dp, vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // leading icon: cached favicon when present, else globe
                            val favFile = remember(page.id, page.faviconFile) { SavedPages.faviconFile(context, page) }
                            // The favicon lookup is remembered per page id and faviconFile, so it
                            // runs again only when one of them changes; a null result falls back
                            // to the globe icon.
                            if (favFile != null) {
                                AsyncImage(favFile, null, modifier = Modifier.size(28.dp))
                            } else {
                                GlassIcon(Icons.Default.Language, null, modifier = Modifier.size(28.dp), tint = Glass.accent)
                            }
                            Spacer(Modifier.width(10.dp))
                            Column(Modifier.weight(1f)) {
                                // Long titles wrap to at most two lines and then end in an
                                // ellipsis.
                                Text(page.title, color = ink, fontSize = 14.sp, fontWeight = FontWeight.Medium,
                                    maxLines = 2, overflow = TextOverflow.Ellipsis)
                                // The second line joins the saved date label and the
                                // human-readable size with a middle dot.
                                Text(
                                    "${SavedPages.dateLabel(page.savedAt)} · ${SavedPagesIndex.formatSize(page.sizeBytes)}",
                                    color = inkMuted, fontSize = 11.sp,
                                )
                                // A blank URL leaves out the third line entirely rather than
                                // showing an empty one.
                                if (page.url.isNotBlank()) {
                                    Text(page.url, color = inkMuted, fontSize = 10.sp,
                                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                                }
                            }
                            // Share runs at once, but rename and delete only record the page here
                            // so that the dialogs below can ask first.
                            IconButton(onClick = { vm.shareSavedPage(page) }) { GlassIcon(Icons.Default.Share, "Share") }
                            IconButton(onClick = { renaming = page }) { GlassIcon(Icons.Default.Edit, "Rename") }
                            IconButton(onClick = { deleting = page }) { GlassIcon(Icons.Default.Delete, "Delete") }
                        }
                    }
                }
            }
        }
    }

    // The field's text is remembered by target.id, so opening rename for a different page resets
    // it to that page's current title.
    renaming?.let { target ->
        var text by remember(target.id) { mutableStateOf(target.title) }
        // The Done key repeats the blank check itself because the keyboard action is not bound by
        // the Save button's enabled flag, so both paths refuse a blank name.
        AlertDialog(
            onDismissRequest = { renaming = null },
            title = { Text("Rename") },
            text = {
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onAny = {
                        if (text.isNotBlank()) { vm.renameSavedPage(target.id, text); renaming = null }
                    }),
                )
            },
            confirmButton = {
                TextButton(onClick = { vm.renameSavedPage(target.id, text); renaming = null }, enabled = text.isNotBlank()) { Text("Save") }
            },
            dismissButton = { TextButton(onClick = { renaming = null }) { Text("Cancel") } },
        )
    }

    // Deleting goes through this confirmation; only the Delete button calls the view model with
    // the page id, while Cancel or dismissing just clears deleting.
    deleting?.let { target ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            title = { Text("Delete saved page?") },
            text = { Text("“${target.title}” will be removed from this device.") },
            confirmButton = { TextButton(onClick = { vm.deleteSavedPage(target.id); deleting = null }) { Text("Delete") } },
            dismissButton = { TextButton(onClick = { deleting = null }) { Text("Cancel") } },
        )
    }
}
