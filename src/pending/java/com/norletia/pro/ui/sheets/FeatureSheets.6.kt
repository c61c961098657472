package com.norletia.pro.ui.sheets

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.NavPolicy
import com.norletia.pro.shield.Shield
import com.norletia.pro.ui.overlay.ModalBottomSheet
import com.norletia.pro.ui.theme.Frost
import com.norletia.pro.ui.theme.Glass

import java.net.URI

import kotlinx.coroutines.launch

// Ad blocker sheet: per-page shield counters, site and page ad controls, whitelist and filter list info.
@Composable
fun AdBlockerSheet(state: BrowserUiState, vm: BrowserViewModel, onSettings: () -> Unit) {
    // The early return comes before any remember call, so hiding the sheet drops its sheet state,
    // the filter-list text and the updating flag. Each opening starts fresh.
    if (!state.showAdBlockSheet) return
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // With no matching tab the URL is empty. Host and page key are then blank, which turns off
    // both scope controls below.
    val active = state.tabs.firstOrNull { it.id == state.activeTabId }
    val url = active?.url.orEmpty()
    // URI throws on malformed input and gives a null host for hostless URLs. Both cases become an
    // empty host. Lowercasing matches the allow-host entries case-insensitively.
    val host = runCatching { URI(url).host }.getOrNull()?.lowercase().orEmpty()
    val pageKey = url.substringBefore('#').substringBefore('?')
    // Either an exact host entry or NavPolicy's check counts. A blank host is never treated as
    // allowed.
    val siteAllowed = host.isNotBlank() && (host in state.adAllowHosts || NavPolicy.siteAllowed(state.adAllowHosts, url))
    val pageAllowed = pageKey.isNotBlank() && pageKey in state.adAllowPages

    ModalBottomSheet(onDismissRequest = { vm.openAdBlockSheet(false) }, sheetState = sheetState, containerColor = Glass.container, contentColor = Glass.ink, shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp)) {
        Column(modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp).navigationBarsPadding()) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                IconButton(onClick = {
                    vm.openAdBlockSheet(false)
                    onSettings()
                }) { Icon(Icons.Default.Settings, contentDescription = "Settings") }
            }
            // These counters cover only the page currently open, as the note below says.
            val stats by Shield.activeStats.collectAsState()
            Text("NorleTia Shield", fontSize = 20.sp, fontWeight = FontWeight.Bold, color = Frost.popInk)
            if (host.isNotBlank()) Text(host, fontSize = 12.sp, color = Frost.popInk)
            Spacer(modifier = Modifier.height(8.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                for ((label, count) in listOf("Ads blocked" to stats.ads, "Trackers blocked" to stats.trackers, "Popups blocked" to stats.popups)) {
                    Column(modifier = Modifier.weight(1f).clip(RoundedCornerShape(12.dp)).background(Color.Transparent).padding(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(count.toString(), fontSize = 20.sp, fontWeight = FontWeight.Bold, color = Frost.popInk)
                        Text(label, fontSize = 11.sp, color = Frost.popInk)
                    }
                }
            }
            Text("Counts for the page currently open (since it loaded).", fontSize = 11.sp, color = Frost.popInk, modifier = Modifier.padding(top = 4.dp, bottom = 8.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("Block ads", fontSize = 18.sp, fontWeight = FontWeight.SemiBold, color = Frost.popInk)
                    Text("Default ON · shields ads, trackers, popups. Toggle off to unblock.", fontSize = 12.sp, color = Frost.popInk)
                }
                Switch(checked = state.adBlock, onCheckedChange = { vm.setAdBlock(it) }, colors = SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = Color(0xFFB39DDB)))
            }
            HorizontalDivider(modifier = Modifier.padding(vertical = 12.dp), color = Color(0xFFE0E0E0))
            // The value is true only while global blocking is on and the site is not allowlisted.
            // The site control needs a host to key on.
            AdScopeRow("Ads on this site", state.adBlock && !siteAllowed, state.adBlock && host.isNotBlank(), { vm.toggleAdsOnSite() })
            // A site allowance overrides the page. The page shows blocked only when neither the
            // site nor the page is allowlisted.
            val whole = state.adBlock && !siteAllowed && !pageAllowed
            // The page control is off while the whole site is allowed, because the site rule
            // already covers this page.
            AdScopeRow("Ads on this page", whole, state.adBlock && !siteAllowed && pageKey.isNotBlank(), { vm.toggleAdsOnPage() })
            if (state.adBlock && siteAllowed) Text("Ads are allowed on the whole site, so this page is allowed too.", fontSize = 11.sp, color = Frost.popInk)
            // The flags passed here are the ones computed in this composition, not read again on
            // click.
            Button(onClick = { vm.applyAdScope(state.activeTabId, siteAllowed, pageAllowed) }, modifier = Modifier.fillMaxWidth().padding(top = 8.dp), colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1E88E5), contentColor = Color.White), shape = RoundedCornerShape(12.dp)) { Text("Apply") }
            HorizontalDivider(modifier = Modifier.padding(vertical = 12.dp), color = Color(0xFFE0E0E0))
            Text("Ad whitelist", fontSize = 15.sp, modifier = Modifier.fillMaxWidth().clickable(onClick = { vm.openAdWhitelist() }).padding(vertical = 14.dp), color = Color.Unspecified)
            TextButton(onClick = { vm.clearAdWhitelist() }, modifier = Modifier.fillMaxWidth()) { Text("Clear whitelist") }
            HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp), color = Color(0xFFE0E0E0))
            // Context is captured during composition because a CompositionLocal cannot be read
            // inside the click lambda.
            val context = LocalContext.current
            // This holds a snapshot taken when the sheet opens. It changes only when an update
            // returns its result.
            var lists by remember { mutableStateOf(Shield.listsInfo) }
            var updating by remember { mutableStateOf(false) }
            val scope = rememberCoroutineScope()
            Text("Filter lists", fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = Color.Unspecified)
            Text(lists, fontSize = 12.sp, color = Frost.popInk)
            Text("Updated automatically about once a week on Wi-Fi.", fontSize = 11.sp, color = Frost.popInk)
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // Disabling the button while updating prevents overlapping update coroutines.
                TextButton(enabled = !updating, onClick = {
                    updating = true
                    scope.launch {
                        lists = vm.updateFilterLists(context)
                        updating = false
                    }
                }) { Text(if (updating) "Updating…" else "Update now") }
                TextButton(onClick = { vm.resetFilterLists() }) { Text("Reset") }
            }
            Text("Filter lists (3.3.7, bundled): EasyList & EasyPrivacy (easylist.to, © The EasyList authors, GPLv3 / CC BY-SA 3.0); uBlock Origin filters, badware, privacy, quick fixes, unbreak, resource abuse and annoyances (© Raymond Hill and contributors, GPLv3); AdGuard Mobile Ads (© AdGuard, GPLv3); NoCoin (© hoshsadiq, MIT). Blocking is best-effort; no blocker catches 100 %.", fontSize = 10.sp, color = Frost.popInk, modifier = Modifier.padding(bottom = 12.dp))
        }
    }
}
