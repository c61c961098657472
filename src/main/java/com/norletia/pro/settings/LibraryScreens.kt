/*
 * Shows two Compose screens that list the browser's bookmarks and history from a BrowserUiState
 * snapshot and pass every user action to BrowserViewModel extension functions. Each screen keeps
 * only UI state (search text, menu and dialog flags, display toggles) in remember, filters the
 * state's list again on every recomposition, and renders either an empty placeholder or a
 * LazyColumn keyed by item id. Row taps and "Open" items call the view model first and then
 * onClose, so the page is opened before the screen is dismissed. Dialogs are composed after the
 * main column, outside DarkInk, and only while their flag is set.
 */
package com.norletia.pro.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.bookmarkActiveTab
import com.norletia.pro.browser.addBookmarkHistory
import com.norletia.pro.browser.addFolder
import com.norletia.pro.browser.addToHomeIndex
import com.norletia.pro.browser.clearHistory
import com.norletia.pro.browser.deleteBookmark
import com.norletia.pro.browser.deleteHistory
import com.norletia.pro.browser.openBookmark
import com.norletia.pro.browser.openDirect
import com.norletia.pro.browser.openHistory
import com.norletia.pro.browser.setHistoryRetention
import com.norletia.pro.privacy.IncognitoPinGate
import com.norletia.pro.ui.SolidDropdownMenu
import com.norletia.pro.ui.SolidDropdownMenuItem
import com.norletia.pro.ui.overlay.AlertDialog
import com.norletia.pro.ui.theme.Frost
import com.norletia.pro.ui.theme.DarkInk

/**
 * Lists the bookmarks that belong to the active tab's mode and offers add, folder, direct-URL,
 * open, index and delete actions. The PIN gate can return early, so the state below is only
 * remembered once the gate lets composition continue.
 */
@Composable
fun BookmarksScreen(state: BrowserUiState, vm: BrowserViewModel, onClose: () -> Unit = {}) {
    // Finds the active tab by id. It is null when no tab matches activeTabId, and the screen then
    // treats the mode as normal.
    val active = state.tabs.firstOrNull { it.id == state.activeTabId }
    // The "== true" comparison turns a null tab into false, so a missing tab never counts as
    // incognito.
    val isIncognito = active?.isIncognito == true

    // Private bookmarks stay hidden until the PIN gate lets the user through.
    if (isIncognito && !state.safeMode && !IncognitoPinGate(onClose)) return

    // All of these flags and texts survive recomposition but reset when the screen leaves
    // composition.
    var query by remember { mutableStateOf("") }
    var searching by remember { mutableStateOf(false) }
    var showAddMenu by remember { mutableStateOf(false) }
    // Kept as a MutableState object rather than only a delegate so the same object can be handed
    // to BookmarksScreenOverflowMenu. showOverflow on the next line reads and writes that same
    // object, so both see one value.
    val overflowState = remember { mutableStateOf(false) }
    var showOverflow by overflowState
    var showDirect by remember { mutableStateOf(false) }
    var directTitle by remember { mutableStateOf("") }
    // Pre-filled with a scheme. Neither this nor directTitle is cleared after opening, so
    // reopening the dialog shows the last values typed.
    var directUrl by remember { mutableStateOf("https://") }
    // Id of the single bookmark whose row menu is open, or null for none. Because it is one value,
    // opening another row's menu closes the previous one.
    var itemMenuId by remember { mutableStateOf<String?>(null) }
    var addFolderOpen by remember { mutableStateOf(false) }
    var newFolderName by remember { mutableStateOf("") }

    // A bookmark shows only if its incognito flag matches the tab's mode. In incognito mode, its
    // safeSet must also equal state.safeMode; in normal mode safeSet is ignored. A blank query
    // matches everything, otherwise the title or URL must contain it case-insensitively, so "wiki"
    // matches a title of "Wikipedia".
    val scoped = state.bookmarks.filter {
        it.isIncognito == isIncognito &&
            (!isIncognito || it.safeSet == state.safeMode) &&
            (query.isBlank() || it.title.contains(query, true) || it.url.contains(query, true))
    }

    DarkInk {
        Column(Modifier.fillMaxSize().background(Color.Transparent)) {
            // custom header
            Row(
                Modifier.fillMaxWidth().padding(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(onClick = onClose) { Icon(Icons.Default.ArrowBack, "Back") }
                Text(
                    if (isIncognito) "Bookmark (Private)" else "Bookmark",
                    Modifier.weight(1f), fontWeight = FontWeight.SemiBold, fontSize = 18.sp
                )
                // The Box anchors the add menu to its button.
                Box {
                    IconButton(onClick = { showAddMenu = true }) { Icon(Icons.Default.Add, "Add") }
                    SolidDropdownMenu(expanded = showAddMenu, onDismissRequest = { showAddMenu = false }) {
                        // The menu closes before bookmarkActiveTab runs. The screen stays open,
                        // and the new entry appears only through the state passed back in.
                        SolidDropdownMenuItem(
                            text = { Text("Add bookmark") },
                            onClick = {
                                showAddMenu = false
                                vm.bookmarkActiveTab()
                            }
                        )
                        // Only opens the folder dialog. The folder is created when the user
                        // presses Create there.
                        SolidDropdownMenuItem(
                            text = { Text("New folder") },
                            onClick = {
                                showAddMenu = false
                                addFolderOpen = true
                            }
                        )
                        // Opens the direct-URL dialog composed at the bottom of this function.
                        SolidDropdownMenuItem(
                            text = { Text("Open URL") },
                            onClick = {
                                showAddMenu = false
                                showDirect = true
                            }
                        )
                    }
                }
                // Hiding the field does not clear query, so a previous search keeps filtering the
                // list while the field is hidden.
                IconButton(onClick = { searching = !searching }) {
                    Icon(Icons.Default.Search, "Search")
                }
                Box {
                    IconButton(onClick = { showOverflow = true }) {
                        Icon(Icons.Default.MoreVert, "More")
                    }
                    SolidDropdownMenu(expanded = showOverflow, onDismissRequest = { showOverflow = false }) {
                        // The value returned by BookmarksScreenOverflowMenu is invoked with this
                        // menu's receiver, so its items appear above "Done" in the same dropdown.
                        BookmarksScreenOverflowMenu(vm, overflowState)(this)
                        // Closes the menu first, then leaves the screen.
                        SolidDropdownMenuItem(
                            text = { Text("Done") },
                            onClick = {
                                showOverflow = false
                                onClose()
                            }
                        )
                    }
                }
            }
            if (searching) {
                // Filtering happens on every keystroke through query, so the Search IME action
                // needs no handler.
                OutlinedTextField(
                    query,
                    { query = it },
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                    placeholder = { Text("Search") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onAny = {})
                )
            }
            // Incognito mode adds a note under the header because the list is limited to private
            // bookmarks.
            if (isIncognito) {
                Text(
                    "Incognito bookmarks only",
                    color = Frost.popInk, fontSize = 12.sp,
                    modifier = Modifier.padding(horizontal = 16.dp)
                )
            }

            // The placeholder shows both when there are no bookmarks and when the current query
            // matches none.
            if (scoped.isEmpty()) {
                Column(
                    Modifier.weight(1f).fillMaxWidth().padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center
                ) {
                    Text("★", color = Color(0x44000000), fontSize = 36.sp)
                    Text("No bookmarks yet.", fontSize = 18.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 8.dp))
                    Text("Save your favourite websites here.", color = Frost.popInk, fontSize = 14.sp, modifier = Modifier.padding(top = 4.dp))
                }
            } else {
                // weight(1f) lets the list take the leftover height, which keeps the Close button
                // pinned at the bottom.
                LazyColumn(Modifier.weight(1f)) {
                    // Keys by id so rows and their menus stay attached to the right bookmark when
                    // entries are removed. Ids must be unique within scoped, because LazyColumn
                    // rejects duplicate keys.
                    items(scoped, key = { it.id }) { bookmark ->
                        Row(
                            Modifier.fillMaxWidth()
                                .clickable {
                                    // Opens first, then dismisses the screen.
                                    vm.openBookmark(bookmark)
                                    onClose()
                                }
                                .padding(horizontal = 12.dp, vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Column(Modifier.weight(1f).padding(horizontal = 4.dp)) {
                                // Long titles and URLs are cut to one line each.
                                Text(bookmark.title, maxLines = 1, fontSize = 15.sp)
                                Text(bookmark.url, color = Frost.popInk, fontSize = 12.sp, maxLines = 1)
                            }
                            Box {
                                IconButton(onClick = { itemMenuId = bookmark.id }) {
                                    Icon(Icons.Default.MoreVert, "Bookmark options")
                                }
                                // The menu is expanded only for the row whose id equals
                                // itemMenuId.
                                SolidDropdownMenu(expanded = itemMenuId == bookmark.id, onDismissRequest = { itemMenuId = null }) {
                                    SolidDropdownMenuItem(text = { Text("Open") }, onClick = {
                                        itemMenuId = null
                                        vm.openBookmark(bookmark)
                                        onClose()
                                    })
                                    // Adds the bookmark to the home index and leaves the screen
                                    // open.
                                    SolidDropdownMenuItem(text = { Text("Add to index") }, onClick = {
                                        itemMenuId = null
                                        vm.addToHomeIndex(bookmark)
                                    })
                                    // Deletes immediately by id, with no confirmation step, unlike
                                    // clearing history.
                                    SolidDropdownMenuItem(text = { Text("Delete", color = Color(0xFFC62828)) }, onClick = {
                                        itemMenuId = null
                                        vm.deleteBookmark(bookmark.id)
                                    })
                                }
                            }
                        }
                    }
                }
            }
            // Does the same as the back arrow.
            TextButton(onClick = onClose, modifier = Modifier.fillMaxWidth().padding(12.dp)) { Text("Close") }
        }
    }

    // The direct-URL dialog is composed only while showDirect is true, so dismissing it removes it
    // entirely.
    if (showDirect) {
        AlertDialog(
            onDismissRequest = { showDirect = false },
            title = { Text("Open URL") },
            text = {
                Column {
                    // The Next IME action has no handler here, so the keyboard's default focus
                    // behaviour applies.
                    OutlinedTextField(
                        directTitle,
                        { directTitle = it },
                        label = { Text("Title") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                        keyboardActions = KeyboardActions(onAny = {})
                    )
                    Spacer(Modifier.height(8.dp))
                    // Pressing Done on the keyboard does the same as the Open button. It passes
                    // the title, the URL and the current incognito mode to openDirect, then closes
                    // only the dialog, not the screen.
                    OutlinedTextField(
                        directUrl,
                        { directUrl = it },
                        label = { Text("URL") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(
                            imeAction = ImeAction.Done,
                            keyboardType = KeyboardType.Uri
                        ),
                        keyboardActions = KeyboardActions(onAny = {
                            vm.openDirect(directTitle, directUrl, isIncognito)
                            showDirect = false
                        })
                    )
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    vm.openDirect(directTitle, directUrl, isIncognito)
                    showDirect = false
                }) {
                    Text("Open")
                }
            },
            dismissButton = {
                TextButton(onClick = { showDirect = false }) { Text("Cancel") }
            }
        )
    }

    // Passes newFolderName to addFolder exactly as typed, with no trimming or blank check. The
    // field is not cleared afterwards, so reopening shows the last name.
    if (addFolderOpen) {
        AlertDialog(
            onDismissRequest = { addFolderOpen = false },
            title = { Text("New folder") },
            text = {
                OutlinedTextField(
                    newFolderName,
                    { newFolderName = it },
                    label = { Text("Name") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onAny = {})
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    vm.addFolder(newFolderName)
                    addFolderOpen = false
                }) { Text("Create") }
            },
            dismissButton = {
                TextButton(onClick = { addFolderOpen = false }) { Text("Cancel") }
            }
        )
    }
}

/**
 * Lists browsing history with search, sort-order and display toggles, per-entry actions and a
 * confirmed clear-all. Unlike BookmarksScreen, it does no incognito gating or scoping.
 */
@Composable
fun HistoryScreen(state: BrowserUiState, vm: BrowserViewModel, onClose: () -> Unit = {}) {
    var query by remember { mutableStateOf("") }
    var searching by remember { mutableStateOf(false) }
    var showOverflow by remember { mutableStateOf(false) }
    // The display toggles are local to this screen and return to these defaults each time it is
    // composed anew.
    var detailed by remember { mutableStateOf(true) }
    var singleLine by remember { mutableStateOf(true) }
    var newestFirst by remember { mutableStateOf(true) }
    // The label starts at "Forever" on every fresh composition rather than being read from state.
    // It is then replaced by whatever setHistoryRetention returns.
    var retention by remember { mutableStateOf("Forever") }
    var confirmClear by remember { mutableStateOf(false) }

    // Filters only on the query, matching title or URL case-insensitively; a blank query keeps
    // every entry.
    val filtered = state.history.filter {
        query.isBlank() || it.title.contains(query, true) || it.url.contains(query, true)
    }
    // asReversed gives a reversed view without copying, so turning newestFirst off shows [A, B, C]
    // as [C, B, A].
    val rows = if (newestFirst) filtered else filtered.asReversed()

    DarkInk {
        Column(Modifier.fillMaxSize().background(Color.Transparent)) {
            // custom header
            Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onClose) { Icon(Icons.Default.ArrowBack, "Back") }
                Text("History", Modifier.weight(1f), fontWeight = FontWeight.SemiBold, fontSize = 18.sp)
                // Checks the filtered rows, so a query that matches nothing hides the button even
                // when history exists. Erasing still clears all history, not just the matches.
                if (rows.isNotEmpty()) {
                    IconButton(onClick = { confirmClear = true }) {
                        Icon(Icons.Default.Delete, "Clear history")
                    }
                }
                IconButton(onClick = { searching = !searching }) {
                    Icon(Icons.Default.Search, "Search")
                }
                Box {
                    IconButton(onClick = { showOverflow = true }) {
                        Icon(Icons.Default.MoreVert, "More")
                    }
                    SolidDropdownMenu(expanded = showOverflow, onDismissRequest = { showOverflow = false }) {
                        // Each label names the action a tap will take, which is the opposite of
                        // the current setting.
                        SolidDropdownMenuItem(
                            text = { Text(if (newestFirst) "Oldest first" else "Newest first") },
                            onClick = {
                                showOverflow = false
                                newestFirst = !newestFirst
                            }
                        )
                        SolidDropdownMenuItem(
                            text = { Text(if (detailed) "Hide details" else "Show details") },
                            onClick = {
                                showOverflow = false
                                detailed = !detailed
                            }
                        )
                        SolidDropdownMenuItem(
                            text = { Text(if (singleLine) "Multi-line" else "Single line") },
                            onClick = {
                                showOverflow = false
                                singleLine = !singleLine
                            }
                        )
                        // Sends the current label to setHistoryRetention and stores the returned
                        // value, so the view model decides which option comes next.
                        SolidDropdownMenuItem(
                            text = { Text("Keep history: $retention") },
                            onClick = {
                                showOverflow = false
                                retention = vm.setHistoryRetention(retention)
                            }
                        )
                    }
                }
            }
            if (searching) {
                OutlinedTextField(
                    query,
                    { query = it },
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                    placeholder = { Text("Search") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onAny = {})
                )
            }

            // weight(1f) gives the list or placeholder all the height left below the header and
            // search field.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                if (rows.isEmpty()) {
                    Column(
                        Modifier.align(Alignment.Center).padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text("No history yet.", fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                        Text("Pages you visit will show up here.", color = Frost.popInk, fontSize = 14.sp, modifier = Modifier.padding(top = 4.dp))
                    }
                } else {
                    LazyColumn {
                        // The per-row menu flag is remembered inside the keyed item, so it follows
                        // its entry when rows move or are deleted.
                        items(rows, key = { it.id }) { row ->
                            var menu by remember { mutableStateOf(false) }
                            Row(
                                Modifier.fillMaxWidth()
                                    .clickable {
                                        vm.openHistory(row)
                                        onClose()
                                    }
                                    .padding(10.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Column(Modifier.weight(1f)) {
                                    // singleLine switches titles, and URLs below, between one and
                                    // two lines.
                                    Text(row.title, maxLines = if (singleLine) 1 else 2, fontSize = 15.sp)
                                    // With details hidden, only the title is shown.
                                    if (detailed) {
                                        Text(row.url, color = Frost.popInk, fontSize = 11.sp, maxLines = if (singleLine) 1 else 2)
                                    }
                                }
                                Box {
                                    IconButton(onClick = { menu = true }) { Icon(Icons.Default.MoreVert, "History options") }
                                    SolidDropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                                        SolidDropdownMenuItem(text = { Text("Open") }, onClick = {
                                            menu = false
                                            vm.openHistory(row)
                                            onClose()
                                        })
                                        // Same as Open, but passes newTab = true.
                                        SolidDropdownMenuItem(text = { Text("Open in new tab") }, onClick = {
                                            menu = false
                                            vm.openHistory(row, newTab = true)
                                            onClose()
                                        })
                                        // Bookmarks the entry and leaves the screen open.
                                        SolidDropdownMenuItem(text = { Text("Add bookmark") }, onClick = {
                                            menu = false
                                            vm.addBookmarkHistory(row)
                                        })
                                        // Removes this one entry immediately, with no
                                        // confirmation.
                                        SolidDropdownMenuItem(text = { Text("Delete", color = Color(0xFFC62828)) }, onClick = {
                                            menu = false
                                            vm.deleteHistory(row)
                                        })
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Only the clear-all action asks for confirmation. clearHistory runs before the dialog closes.
    if (confirmClear) {
        AlertDialog(
            onDismissRequest = { confirmClear = false },
            title = { Text("Erase browsing history?") },
            text = { Text("This clears all history on this device.") },
            confirmButton = {
                TextButton(onClick = {
                    vm.clearHistory()
                    confirmClear = false
                }) { Text("Erase", color = Color(0xFFC62828)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmClear = false }) { Text("Cancel") }
            }
        )
    }
}
