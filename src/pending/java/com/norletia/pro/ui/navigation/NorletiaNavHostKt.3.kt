package com.norletia.pro.ui.navigation

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.nextgen.SmartTabs
import com.norletia.pro.tor.Tor
import com.norletia.pro.tor.TorGroup
import com.norletia.pro.ui.SolidDropdownMenu
import com.norletia.pro.ui.overlay.AlertDialog
import com.norletia.pro.ui.theme.Frost
import com.norletia.pro.ui.theme.Glass

// Tab switcher: group selector, search field, filter chips and the tab list or grid,
// plus the confirmation dialog for closing all tabs of the selected group.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TabSwitcherDialog(state: BrowserUiState, vm: BrowserViewModel) {
    val groupInfo = TorGroup
    val tor = Tor
    val ctx = LocalContext.current
    // Re-read from the context on each recomposition, so the Tor group can appear or disappear
    // while the switcher is open.
    val torOk = tor.enabled(ctx)

    // Group 1 is never offered; group 3 only when Tor is enabled.
    val availableGroups = groupInfo.visibleGroups(state.safeMode)
        .filter { it != 1 && (it != 3 || torOk) }

    // remember has no keys, so this is worked out only once, from the active tab's group when the
    // switcher first composes. Later tab switches don't move it.
    val mode: MutableIntState = remember {
        val active = state.tabs.firstOrNull { it.id == state.activeTabId }
        mutableIntStateOf(
            groupInfo.groupOf(
                active?.isIncognito == true,
                active?.isTor == true,
                active?.isTorrent == true,
            )
        )
    }
    // Runs on every recomposition, so a stored group that stops being offered falls back to group
    // 0. This covers group 1, and group 3 once Tor is no longer enabled.
    if (mode.intValue !in availableGroups) mode.intValue = 0

    // This is the whole selected group with no search applied. The header count, the "Close all"
    // button and its confirmation all act on this list, so closing all also closes tabs the search
    // is hiding.
    val grouped = state.tabs.filter { t ->
        groupInfo.groupOf(
            t.isIncognito,
            t.isTor,
            t.isTorrent
        ) == mode.intValue
    }

    // Marks both the selected group and the active tab's border.
    val purple = Color(0xFF9B8AFB)
    var query by remember { mutableStateOf("") }
    var groupedBySite by remember { mutableStateOf(false) }
    var reopenShowClosed by remember { mutableStateOf(false) }
    // Keyed on state.tabs, so the duplicate count is recomputed only when the tab list changes.
    val duplicateCount = remember(state.tabs) { SmartTabs.duplicateIds(state.tabs).size }

    // Search runs first, and only the matches are then ordered by site.
    val visibleByGroup = SmartTabs.search(grouped, query)

    // When grouping by site, the tabs are ordered site by site.
    val displayed = if (groupedBySite) {
        // Site keys are dropped; only the tab order from groupBySite is kept.
        SmartTabs.groupBySite(visibleByGroup).flatMap { it.second }
    } else {
        visibleByGroup
    }

    var overflowOpen by remember { mutableStateOf(false) }
    var confirmCloseAll by remember { mutableStateOf(false) }
    // Composed alongside the switcher rather than replacing it. Cancelling returns to the switcher
    // unchanged.
    if (confirmCloseAll) {
        AlertDialog(
            onDismissRequest = { confirmCloseAll = false },
            title = {
                Text(
                    "Close all ${groupInfo.LABELS[mode.intValue].lowercase()} tabs?",
                    color = Color(0xFF1B1F2A))
            },
            text = {
                Text(
                    "${grouped.size} tab(s) will be closed.", color = Color(0xFF4A5060),
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    grouped.forEach { vm.closeTab(it.id) }
                    confirmCloseAll = false
                }) { Text("Close all") }
            },
            dismissButton = {
                TextButton(onClick = { confirmCloseAll = false }) { Text("Cancel") }
            },
            containerColor = Glass.container,
        )
    }

    // Dismissing hides the whole switcher. The empty confirmButton leaves the bottom action slot
    // blank, since actions live in the header and footer.
    AlertDialog(
        onDismissRequest = { vm.toggleTabSwitcher(false) },

        shape = RoundedCornerShape(16.dp),
        confirmButton = {},
        containerColor = Frost.panel(),
        title = {
            Column {
                Row(
                    Modifier
                        .fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,

                    ) {
                    IconButton(onClick = {
                        vm.toggleTabSwitcher(false)
                    }) {
                        Icon(Icons.Default.Close, contentDescription = "Close")
                    }
                    // Paired with the spacer after the selector, this keeps the group selector
                    // centred between the close and overflow buttons.
                    Spacer(Modifier.weight(1f))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        availableGroups.forEach { g ->
                            Column(
                                Modifier
                                    .testTag("tabs_group_$g")
                                    .clickable(
                                        onClick = { mode.intValue = g })
                                    .padding(horizontal = 8.dp),
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                // ICONS and LABELS are indexed by group number, so every value
                                // visibleGroups or groupOf can return must be a valid index into
                                // both.
                                Text(
                                    groupInfo.ICONS[g],
                                    fontSize = 24.sp
                                )
                                // Counts every tab in group g, ignoring the search query, so the
                                // badges stay the same while typing.
                                val count = state.tabs.count { t ->
                                    groupInfo.groupOf(
                                        t.isIncognito,
                                        t.isTor,
                                        t.isTorrent
                                    ) == g
                                }
                                Text(
                                    "${groupInfo.LABELS[g]} $count",
                                    fontSize = 10.sp,
                                    color = if (mode.intValue == g)
                                        purple else Color(0xFF666666),

                                    )
                                Box(
                                    Modifier
                                        .padding(top = 2.dp)
                                        .width(28.dp)
                                        .height(3.dp)
                                        .background(
                                            if (mode.intValue == g)
                                                purple else Color.Transparent,
                                        ),
                                )
                            }
                        }
                    }
                    Spacer(Modifier.weight(1f))

                    // Anchors the dropdown to the overflow button.
                    Box(contentAlignment = Alignment.TopStart) {
                        IconButton(onClick = { overflowOpen = true }) {
                            Icon(
                                Icons.Default.MoreVert,
                                contentDescription = "More",
                                tint = Color(0xFFCBC1CE),
                            )
                        }
                        SolidDropdownMenu(
                            expanded = overflowOpen, onDismissRequest = { overflowOpen = false },
                        ) {
                            // A new tab follows the current incognito setting.
                            DropdownMenuItem(
                                text = {
                                    Text(
                                        if (state.incognito) "New incognito tab"
                                        else "New tab",
                                    )
                                },
                                onClick = {
                                    overflowOpen = false
                                    vm.newTab(incognito = state.incognito)
                                    vm.toggleTabSwitcher(false)
                                },
                            )
                            // Unlike the other "new" items, this leaves the switcher open.
                            DropdownMenuItem(
                                text = { Text("New Tor tab") },
                                onClick = { overflowOpen = false; vm.newTor() },
                            )
                            DropdownMenuItem(
                                text = { Text("New Torrent tab") },
                                onClick = {
                                    overflowOpen = false
                                    vm.newTorrent()
                                    vm.toggleTabSwitcher(false)
                                },
                            )
                            HorizontalDivider(color = Color(0xFF31313B))
                            DropdownMenuItem(
                                text = { Text("Reopen ${state.closedTabs.size} closed") },
                                enabled = state.closedTabs.isNotEmpty(),
                                onClick = {
                                    overflowOpen = false
                                    vm.reopenClosedTab()
                                    vm.toggleTabSwitcher(false)
                                },
                            )
                            // Opens the same confirmation as the footer button, which closes only
                            // the selected group's tabs.
                            DropdownMenuItem(
                                text = { Text("Close all tabs") },
                                onClick = { overflowOpen = false; confirmCloseAll = true },
                            )
                        }
                    }
                }

                // Group 3 gets an extra note about routing through Tor.
                Text(
                    "${groupInfo.LABELS[mode.intValue]} tabs · ${grouped.size}" +
                            if (mode.intValue == 3) " · any site, .onion too, via Tor" else "",
                    color = Color(0xFF888888),
                    fontSize = 12.sp,
                    modifier = Modifier.padding(start = 16.dp, bottom = 4.dp),
                )

                // Search box filters the tabs of the selected group.
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 4.dp),
                    textStyle = TextStyle(color = Color(0xFF1B1F2A), fontSize = 13.sp),
                    placeholder = { Text("Search tabs") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),

                    keyboardActions = KeyboardActions(onAny = {}),
                )
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState())
                        .padding(top = 4.dp),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),

                    ) {
                    // Toggles between flat order and site-by-site order.
                    val  selected = groupedBySite
                    FilterChip(
                        selected = selected,
                        onClick = { groupedBySite = !groupedBySite },
                        label = { Text("Grouped") },
                    )
                    // Never shown as selected; this chip acts as a one-shot button and is disabled
                    // when there are no duplicates.
                    val  selected1 = false
                    FilterChip(
                        selected = selected1,
                        onClick = { vm.closeDuplicateTabs() },
                        label = {
                            Text(
                                "Close dups" +
                                        if (duplicateCount > 0) " ($duplicateCount)" else "",
                            )
                        },
                        enabled = duplicateCount > 0,
                    )
                    // Also a one-shot action: it keeps only the view model's active tab, then
                    // closes the switcher.
                    val  selected2 =false
                    FilterChip(
                        selected = selected2,
                        onClick = { vm.closeOtherTabs(vm.activeTabId)
                            vm.toggleTabSwitcher(false)
                        },
                        label = { Text("Close others") },
                    )
                    // When selected, the tab grid is swapped for the list of closed tabs.
                    val selected3 = reopenShowClosed
                    FilterChip(
                        selected = selected3,
                        onClick = { reopenShowClosed = !reopenShowClosed },
                        label = { Text("Reopen (${state.closedTabs.size})") },
                    )
                }
            }
        },
        text = {
            Column(Modifier.height(400.dp)) {
                // Both branches take weight(1f) inside the fixed 400dp column, leaving room for
                // the footer row.
                if (reopenShowClosed) {
                    LazyColumn(Modifier.weight(1f)) {
                        // The click passes no tab, so which closed tab comes back is decided by
                        // reopenClosedTab(), not by the row tapped.
                        items(vm.closedTabs) { tab ->
                            Text(
                                tab.title,
                                color = Color(0xFF1B1F2A),
                                fontSize = 13.sp,
                                maxLines = 1,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable { vm.reopenClosedTab() }
                                    .padding(8.dp),
                            )
                        }
                    }
                } else {
                    // Two fixed columns, whatever the width.
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(2),
                        modifier = Modifier.weight(1f),
                        contentPadding = PaddingValues(6.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        items(displayed) { tab ->
                            val active = tab.id == state.activeTabId
                            Column(
                                Modifier
                                    .fillMaxWidth()
                                    .border(
                                        if (active) 2.dp else 1.dp,
                                        if (active) purple else Color(0xFFDDDDDD),
                                        RoundedCornerShape(12.dp),
                                    )
                                    .clickable {
                                        // Switch first, then hide the switcher, so the chosen tab
                                        // is showing once the dialog goes.
                                        vm.switchTab(tab.id)
                                        vm.toggleTabSwitcher(false)
                                    }
                                    .padding(8.dp)
                            ) {
                                Text(
                                    tab.title,
                                    color = Color(0xFF1B1F2A),
                                    fontSize = 13.sp,
                                    maxLines = 2,
                                )
                            }
                        }
                    }
                }
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp)
                        .border(0.dp, Color.Transparent)
                        .padding(vertical = 4.dp),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Whenever the group has tabs, "Close all" is shown, even if the search shows
                    // none of them.
                    if (grouped.isNotEmpty()) {
                        TextButton(onClick = { confirmCloseAll = true }) { Text("Close all") }
                    } else {
                        // This placeholder keeps three children in the SpaceEvenly row, so the
                        // divider and the "New" button stay in place without "Close all".
                        Spacer(Modifier.width(1.dp))
                    }
                    Box(
                        Modifier
                            .width(1.dp)
                            .height(18.dp)
                            .background(Color(0xFFDDDDDD))
                    )
                    // The new tab goes into the currently selected group, matching the label
                    // below.
                    TextButton(onClick = {
                        vm.newTabInGroup(mode.intValue)
                        vm.toggleTabSwitcher(false)
                    }) {
                        Text("New ${TorGroup.LABELS[mode.intValue]} tab")
                    }
                }
            }
        },

        )
}
