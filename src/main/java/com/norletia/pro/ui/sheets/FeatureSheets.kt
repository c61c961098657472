/*
 * Builds the browser's feature bottom sheets and overlays: page translation, text-to-speech,
 * adding the current page, the ad-blocking shield, the always-allowed sites dialog and a floating
 * reader bar. It also holds a helper that owns a TextToSpeech engine. Each composable reads a
 * BrowserUiState snapshot and returns before composing anything when its show flag is false. Every
 * user action is passed up as a BrowserViewModel extension call, and each dismissal calls the
 * matching open…(false). Local remembered state is kept only for the translate switches and for
 * the filter-list text and busy flag in the ad sheet, so it resets whenever the sheet is hidden.
 */
package com.norletia.pro.ui.sheets

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SheetState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.data.model.WorldLanguages
import com.norletia.pro.ui.glass.Icon
import com.norletia.pro.ui.overlay.ModalBottomSheet
import com.norletia.pro.ui.theme.Frost
import com.norletia.pro.ui.theme.Glass
import android.speech.tts.TextToSpeech
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.outlined.Pause
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Stop
import androidx.compose.material3.Icon as M3Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Star
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.ui.draw.clip
import com.norletia.pro.ui.components.FloatingTools
import com.norletia.pro.ui.components.toolScale
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalContext
import java.util.Locale
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import com.norletia.pro.browser.NavPolicy
import com.norletia.pro.shield.Shield
import java.net.URI
import kotlinx.coroutines.launch
import com.norletia.pro.ui.overlay.AlertDialog
import com.norletia.pro.browser.applyAdScope
import com.norletia.pro.browser.clearAdWhitelist
import com.norletia.pro.browser.closeTtsReader
import com.norletia.pro.browser.openAdBlockSheet
import com.norletia.pro.browser.openAdWhitelist
import com.norletia.pro.browser.openAddPageSheet
import com.norletia.pro.browser.openSourceLanguagePicker
import com.norletia.pro.browser.openTranslateSheet
import com.norletia.pro.browser.openTtsSheet
import com.norletia.pro.browser.pauseReading
import com.norletia.pro.browser.readAloud
import com.norletia.pro.browser.resetFilterLists
import com.norletia.pro.browser.resumeReading
import com.norletia.pro.browser.runImageOcrTranslate
import com.norletia.pro.browser.setAdBlock
import com.norletia.pro.browser.setBlockSite
import com.norletia.pro.browser.setHostAdPolicy
import com.norletia.pro.browser.setTtsEnabled
import com.norletia.pro.browser.setTtsRate
import com.norletia.pro.browser.showOriginal
import com.norletia.pro.browser.startReading
import com.norletia.pro.browser.startTranslate
import com.norletia.pro.browser.stopReading
import com.norletia.pro.browser.toggleAdsOnPage
import com.norletia.pro.browser.toggleAdsOnSite
import com.norletia.pro.browser.toggleTranslatePage
import com.norletia.pro.browser.toggleTranslatePicker
import com.norletia.pro.browser.toggleTranslateSite
import com.norletia.pro.browser.ttsNext
import com.norletia.pro.browser.ttsPrevious
import com.norletia.pro.browser.updateFilterLists

/**
 * Translate sheet: shows the source and target labels, two auto-translate block switches and the
 * translate, OCR and options actions. onOpenTranslator defaults to a no-op, so "Open translator"
 * only closes the sheet unless a caller supplies it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TranslateActionSheet(state: BrowserUiState, vm: BrowserViewModel, onOpenTranslator: () -> Unit = {}) {
    // Returning before the remember calls drops the switch state whenever the sheet is hidden, so
    // both switches start again from their initial values each time it reopens.
    if (!state.showTranslateSheet) return
    // skipPartiallyExpanded = true opens the sheet fully expanded, with no half-height resting
    // state; every sheet in this file uses the same setting.
    val sheetState: SheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // The site switch starts from the stored blacklist; the page switch starts unchecked and shows
    // only what was toggled since this opening.
    var blockSite by remember { mutableStateOf(state.currentHost in state.translateBlacklist) }
    var blockPage by remember { mutableStateOf(false) }

    // Resolves the stored target code to a language entry; only its name is shown, in the To
    // column.
    val lang = WorldLanguages.byCode(state.translateLangCode)
    ModalBottomSheet(
        onDismissRequest = { vm.openTranslateSheet(false) },
        sheetState = sheetState,
        containerColor = Glass.container,
        contentColor = Glass.ink,
    ) {
        Column(Modifier.fillMaxWidth().padding(20.dp).navigationBarsPadding()) {
            //Header
            Text("Translate page", color = Frost.popInk, fontSize = 18.sp, fontWeight = FontWeight.Bold)

            //Language selectors
            Spacer(Modifier.height(12.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                // Tapping the From column opens the source language picker. Its label reflects
                // only state.translateDetect and never names a specific source language.
                Column(Modifier.weight(1f).clickable { vm.openSourceLanguagePicker() }.padding(8.dp), horizontalAlignment = Alignment.Start) {
                    Text("From", color = Frost.popInk, fontSize = 12.sp)
                    Text(if (state.translateDetect) "Detect language" else "Auto", color = Frost.popInk, fontWeight = FontWeight.SemiBold)
                }
                Icon(Icons.Default.SwapHoriz, null, tint = Frost.popInk)
                // The To column and both "Site settings" and "Page settings" call
                // toggleTranslatePicker(true), so all three open the same picker.
                Column(Modifier.weight(1f).clickable { vm.toggleTranslatePicker(true) }.padding(8.dp), horizontalAlignment = Alignment.Start) {
                    Text("To", color = Frost.popInk, fontSize = 12.sp)
                    // The target name is drawn in translateBtnColor, the same colour as the
                    // Translate button's container below.
                    Text(lang.name, color = androidx.compose.ui.graphics.Color(state.translateBtnColor), fontWeight = FontWeight.SemiBold)
                }
            }

            //Block rules
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("Block auto-translate on this site", color = Frost.popInk, fontSize = 13.sp, modifier = Modifier.weight(1f))
                // Local state is set first so the switch moves at once, then the choice goes to
                // setBlockSite. The next time the sheet opens, the switch is seeded again from
                // translateBlacklist.
                Switch(checked = blockSite, onCheckedChange = { blockSite = it; vm.setBlockSite(it) })
            }
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("Block auto-translate on this page", color = Frost.popInk, fontSize = 13.sp, modifier = Modifier.weight(1f))
                // Unlike the site switch, this only changes local state. The value reaches the
                // view model only as the argument to startTranslate when Translate is pressed, so
                // dismissing the sheet without translating discards it.
                Switch(checked = blockPage, onCheckedChange = { blockPage = it })
            }

            // Closes the sheet before running the callback, so whatever the callback shows is not
            // left under this sheet.
            TextButton(onClick = { vm.openTranslateSheet(false); onOpenTranslator() }) {
                Text("Open translator")
            }
            // Passes the page switch value to startTranslate. This button does not call
            // openTranslateSheet(false) itself.
            Button(
                onClick = { vm.startTranslate(blockPage) },
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(state.translateBtnColor)),
            ) {
                Text("Translate")
            }
            // Only offered while the active tab is the one that was translated
            if (state.translatedTabId != null && state.translatedTabId == state.activeTabId) {
                // The null check matters because two nulls compare equal. With no translated tab
                // and no active tab, the equality alone would show the button.
                OutlinedButton(onClick = { vm.showOriginal() }, modifier = Modifier.fillMaxWidth().padding(top = 6.dp)) {
                    Text("Show original")
                }
            }

            // Disabled while ocrBusy is true, so a second OCR run cannot start until the state
            // clears the flag. The label switches to progress text for the same period.
            OutlinedButton(onClick = { vm.runImageOcrTranslate() }, modifier = Modifier.fillMaxWidth().padding(top = 6.dp), enabled = !state.ocrBusy) {
                Text(if (state.ocrBusy) "Reading text…" else "OCR")
            }
            // Both the click handler and the button content come from
            // rememberTranslateSheetNextGen and TranslateSelectionLabel; this sheet only places
            // the button in the column.
            OutlinedButton(onClick = rememberTranslateSheetNextGen(vm), modifier = Modifier.fillMaxWidth().padding(top = 6.dp), content = TranslateSelectionLabel.content)
            Row(Modifier.fillMaxWidth().padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                OutlinedButton(onClick = { vm.toggleTranslateSite() }, modifier = Modifier.weight(1f)) { Text("Site options") }
                // Toggles the page option and then calls onOpenTranslator without closing the
                // sheet, unlike "Open translator" above.
                OutlinedButton(onClick = { vm.toggleTranslatePage(); onOpenTranslator() }, modifier = Modifier.weight(1f)) { Text("Page options") }
            }
            Row(Modifier.fillMaxWidth().padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                OutlinedButton(onClick = { vm.toggleTranslatePicker(true) }, modifier = Modifier.weight(1f)) { Text("Site settings") }
                OutlinedButton(onClick = { vm.toggleTranslatePicker(true) }, modifier = Modifier.weight(1f)) { Text("Page settings") }
            }

            Text(
                "On-device OCR (Google ML Kit) reads Latin, Devanagari, Chinese, Japanese and Korean text. " +
                "Bengali-script text inside images is NOT supported by ML Kit, so it can't be recognised.",
                color = Frost.popInk, fontSize = 11.sp, modifier = Modifier.padding(top = 6.dp),
            )
            Spacer(Modifier.height(16.dp))
        }
    }
}

// Text-to-speech bottom sheet: reader playback status, play/stop, speed and the floating-controls toggle.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TtsEnableSheet(
    state: BrowserUiState,
    vm: BrowserViewModel,
    tts: TextToSpeech? = null,
    onDetailedSettings: () -> Unit = {}
) {
    // Same early-return pattern as the other sheets: nothing, including the sheet state, is
    // composed while showTtsSheet is false.
    if (!state.showTtsSheet) return
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = { vm.openTtsSheet(false) },
        sheetState = sheetState,
        containerColor = Glass.container,
        contentColor = Glass.ink
    ) {
        Column(Modifier.fillMaxWidth().padding(20.dp).navigationBarsPadding()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Text to Speech", fontSize = 18.sp, fontWeight = FontWeight.Bold, color = Color(0xFF1B1F2A), modifier = Modifier.weight(1f))
                // Closes this sheet before calling onDetailedSettings. The "Detailed settings"
                // link at the bottom does the same two steps in the same order.
                IconButton(onClick = { vm.openTtsSheet(false); onDetailedSettings() }, content = {
                    M3Icon(Icons.Outlined.Settings, contentDescription = "Detailed settings", tint = Color(0xFF1B1F2A))
                })
            }

            // ttsIndex is zero-based, hence the +1, and the total is clamped to at least 1 so an
            // empty total never prints "/0". For example, index 2 of 10 while playing gives
            // "Reading… 3/10", and index 0 with total 0 gives "1/1". The Paused branch applies
            // whenever ttsPaused is true, even if ttsSpeaking is false.
            val status = when {
                state.ttsSpeaking && !state.ttsPaused -> "Reading… ${state.ttsIndex + 1}/${state.ttsTotal.coerceAtLeast(1)}"
                state.ttsPaused -> "Paused at ${state.ttsIndex + 1}/${state.ttsTotal.coerceAtLeast(1)}"
                else -> "Reads the current page aloud. The page stays open."
            }
            Text(status, modifier = Modifier.padding(vertical = 6.dp), fontSize = 13.sp, color = Frost.popInk)

            Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // One button covers three actions. If not speaking, it calls startReading. If
                // speaking and paused, it calls resumeReading; if speaking and playing, it calls
                // pauseReading. The else belongs to the outer if, so paused-but-not-speaking
                // starts a new reading even though the status line says Paused. The icon and label
                // show Pause only while actively speaking.
                Button(
                    onClick = {
                        if (state.ttsSpeaking) if (state.ttsPaused) vm.resumeReading() else vm.pauseReading()
                        else vm.startReading()
                    },
                    modifier = Modifier.weight(1f),
                    content = {
                        M3Icon(
                            if (state.ttsSpeaking && !state.ttsPaused) Icons.Outlined.Pause else Icons.Outlined.PlayArrow,
                            contentDescription = null
                        )
                        Spacer(Modifier.width(6.dp))
                        Text(if (state.ttsSpeaking && !state.ttsPaused) "Pause" else "Play")
                    }
                )
                // Stop is always enabled and calls stopReading whatever the playback state.
                OutlinedButton(onClick = { vm.stopReading() }, modifier = Modifier.weight(1f), content = {
                    M3Icon(Icons.Outlined.Stop, contentDescription = null, tint = Color(0xFF1B1F2A))
                    Spacer(Modifier.width(6.dp))
                    Text("Stop", color = Color(0xFF1B1F2A))
                })
            }

            // Speed.
            Text("Speed ${"%.1f".format(state.ttsRate)}×", fontSize = 13.sp, color = Color(0xFF1B1F2A), modifier = Modifier.padding(top = 8.dp))
            // Range 0.5–2.0 with steps = 5 gives seven positions 0.25 apart: 0.5, 0.75, 1.0 … 2.0.
            // The slider value is read back from state.ttsRate, so it moves only as setTtsRate
            // updates the state. The label above rounds to one decimal, so 0.75 shows as "0.8×"
            // and 1.25 as "1.3×".
            Slider(value = state.ttsRate, onValueChange = { v -> vm.setTtsRate(v) }, valueRange = 0.5f..2f, steps = 5)

            Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Show floating reader controls", modifier = Modifier.weight(1f), color = Color(0xFF1B1F2A))
                // Bound to ttsEnabled, which FloatingTtsControls checks together with ttsSpeaking
                // to decide whether the floating bar is shown.
                Switch(checked = state.ttsEnabled, onCheckedChange = { vm.setTtsEnabled(it) })
            }
            // A second route to the same action as the settings icon in the header.
            Text(
                text = "Detailed settings",
                modifier = Modifier.clickable { vm.openTtsSheet(false); onDetailedSettings() }.padding(vertical = 8.dp),
                color = Color(0xFF0B6BCB),
                fontWeight = FontWeight.SemiBold
            )
            Spacer(Modifier.height(12.dp))
        }
    }
}

// Bottom sheet listing the ways the current page can be saved or reused.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddPageSheet(state: BrowserUiState, vm: BrowserViewModel, onPinShortcut: () -> Unit) {
    // Hidden unless showAddPageSheet is true. None of the rows below closes the sheet in this
    // code, so closing is left to the actions or to a dismiss.
    if (!state.showAddPageSheet) return
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(onDismissRequest = { vm.openAddPageSheet(false) }, sheetState = sheetState, containerColor = Glass.container, contentColor = Glass.ink) {
        Column(Modifier.fillMaxWidth().padding(12.dp).navigationBarsPadding(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text("Add current page", modifier = Modifier.padding(12.dp), fontWeight = FontWeight.Bold, fontSize = 18.sp)
            // Each action function is called with vm to produce a click handler, and the trailing
            // () runs it at once. The factory is therefore called again on every tap rather than
            // remembered. The pin row also receives onPinShortcut.
            AddRow(icon = Icons.Default.Star, label = "Add to bookmark") { AddBookmarkAction(vm)() }
            AddRow(icon = Icons.Default.Home, label = "Add to Norletia homepage") { AddToHomepageAction(vm)() }
            AddRow(icon = Icons.Default.Phone, label = "Add to phone's home screen") { PinShortcutAction(vm, onPinShortcut)() }
            AddRow(icon = Icons.Default.Language, label = "Set as homepage") { SetAsHomepageAction(vm)() }
            AddRow(icon = Icons.Default.PlayArrow, label = "Set as start page") { SetAsStartPageAction(vm)() }
            Spacer(Modifier.height(16.dp))
        }
    }
}

/**
 * Shared row layout for the add-page sheet. clickable comes before padding, so the padded area is
 * part of the touch target and ripple.
 */
@Composable
private fun AddRow(icon: ImageVector, label: String, onClick: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        Icon(icon, contentDescription = null, tint = Frost.popInk)
        Spacer(Modifier.width(16.dp))
        Text(label, fontSize = 15.sp, color = Frost.popInk)
    }
}

/**
 * Floating reader bar with close, previous, play/pause and next buttons, a position counter and a
 * size chip. onExtractAndSpeak defaults to vm.readAloud().
 */
@Composable
fun FloatingTtsControls(
    state: BrowserUiState,
    vm: BrowserViewModel,
    tts: TextToSpeech? = null,
    onExtractAndSpeak: () -> Unit = { vm.readAloud() },
) {
    // The bar shows while the floating-controls setting is on or while reading is in progress. An
    // active reading keeps it visible with the setting off, and the home screen hides it in every
    // case.
    if (!state.ttsEnabled && !state.ttsSpeaking) return
    if (state.showHome) return
    // Resizable: tap the trailing size chip to cycle the bubble size (tool id "tts").
    val tier = FloatingTools.sizeOf("tts")
    // Modifier order matters: the scale applies to the whole bar, clip shapes the background, and
    // padding sits inside the coloured background.
    Row(verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .toolScale(tier.scale)
            .clip(RoundedCornerShape(28.dp))
            .background(Color(0xEE222222)).padding(horizontal = 10.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // Close calls closeTtsReader, which is separate from the stopReading used by the sheet's
        // Stop button.
        IconButton({ vm.closeTtsReader() }) { Icon(Icons.Default.Close, "Close", tint = Color.White) }
        IconButton({ vm.ttsPrevious() }) { Icon(Icons.Default.SkipPrevious, "Previous", tint = Color.White) }
        // Differs from the sheet's button. Here paused resumes even when ttsSpeaking is false, and
        // the idle case calls onExtractAndSpeak, by default readAloud, instead of startReading.
        IconButton({
            when {
                state.ttsSpeaking && !state.ttsPaused -> vm.pauseReading()
                state.ttsPaused -> vm.resumeReading()
                else -> onExtractAndSpeak()
            }
        }) {
            Icon(if (state.ttsSpeaking && !state.ttsPaused) Icons.Default.Pause else Icons.Default.PlayArrow,
                "Play / pause", tint = Color.White)
        }
        IconButton({ vm.ttsNext() }) { Icon(Icons.Default.SkipNext, "Next", tint = Color.White) }
        // Shown only when there is a total, so no clamp is needed here. Index 0 of 4 reads "1/4".
        if (state.ttsTotal > 0) {
            Text("${state.ttsIndex + 1}/${state.ttsTotal}", color = Color.White, fontSize = 11.sp,
                modifier = Modifier.padding(end = 6.dp))
        }
        // Size chip: tap to cycle to the next size.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(10.dp))
                .background(Color.White.copy(alpha = 0.14f))
                .clickable { FloatingTools.sizes["tts"] = FloatingTools.next(tier) }
                .padding(horizontal = 8.dp, vertical = 4.dp),
        ) {
            // Shows the tier read at the top of this call. Tapping the chip stores
            // FloatingTools.next(tier) under the same "tts" key that sizeOf reads.
            Text(tier.label, color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Returns null on the first composition, because the effect that creates the engine runs after
 * composition. Writing state.value then triggers a recomposition that returns the instance. A
 * non-null result can still be an engine whose initialisation has not finished, and the language
 * is set only in the init callback on SUCCESS.
 */
@Composable
fun rememberAppTts(): TextToSpeech? {
    val ctx = LocalContext.current
    val state = remember { mutableStateOf<TextToSpeech?>(null) }
    // Keyed on Unit, so one engine is created per entry into composition using the context
    // captured then. onDispose stops speech and shuts that engine down when this call leaves
    // composition.
    DisposableEffect(Unit) {
        // Declared before construction so the init callback can refer to the engine being built.
        // The ?. makes the language assignment a no-op if the callback sees tts still null.
        var tts: TextToSpeech? = null
        tts = TextToSpeech(ctx) { status ->
            if (status == TextToSpeech.SUCCESS) tts?.language = Locale.getDefault()
        }
        state.value = tts
        onDispose {
            tts?.stop()
            tts?.shutdown()
        }
    }
    return state.value
}

/** One labelled row showing whether an ad scope is blocked, with a switch to toggle it. */
@Composable
private fun AdScopeRow(label: String, blocked: Boolean, enabled: Boolean, onToggle: () -> Unit) {
    // Shared row for the two ad-scope switches: the label, a Blocked or Allowed word in a state
    // colour, and a switch.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("$label: ", color = Frost.popInk, fontSize = 15.sp)
        Text(
            if (blocked) "Blocked" else "Allowed",
            modifier = Modifier.weight(1f),
            color = Color(if (blocked) 0xFF2E7D32 else 0xFFC62828),
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold
        )
        // The switch shows blocked, but its new value is ignored and only onToggle runs. The
        // caller must flip its own state, and the row reflects that on the next recomposition.
        Switch(checked = blocked, onCheckedChange = { onToggle() }, enabled = enabled)
    }
}

// Ad blocker sheet: per-page shield counters, site and page ad controls, whitelist and filter list info.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AdBlockerSheet(state: BrowserUiState, vm: BrowserViewModel, onSettings: () -> Unit) {
    // Hidden unless showAdBlockSheet is true. Everything below is recomputed from the active tab
    // on each recomposition.
    if (!state.showAdBlockSheet) return
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Finds the active tab by id. If there is none, url, host and pageKey are all empty, both
    // allow flags are false, and the two scope switches are disabled.
    val active = state.tabs.firstOrNull { it.id == state.activeTabId }
    val url = active?.url.orEmpty()
    // A malformed URL makes URI throw, which runCatching turns into null. A URL with no host also
    // gives null. Both end up as an empty string, and the host is lowercased before the list
    // checks.
    val host = runCatching { URI(url).host }.getOrNull()?.lowercase().orEmpty()
    // Cuts the fragment first, then the query, so a URL ending in /news?id=5#top gives a key
    // ending in /news. Pages that differ only in query or fragment share one key.
    val pageKey = url.substringBefore('#').substringBefore('?')
    // A site counts as allowed when its exact host is in adAllowHosts or when
    // NavPolicy.siteAllowed accepts the full URL against the same list. A blank host never counts.
    val siteAllowed = host.isNotBlank() && (host in state.adAllowHosts || NavPolicy.siteAllowed(state.adAllowHosts, url))
    // Page permission is an exact match of the trimmed key against adAllowPages.
    val pageAllowed = pageKey.isNotBlank() && pageKey in state.adAllowPages

    ModalBottomSheet(onDismissRequest = { vm.openAdBlockSheet(false) }, sheetState = sheetState, containerColor = Glass.container, contentColor = Glass.ink, shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp)) {
        // verticalScroll comes before padding, so the side padding scrolls with the content. This
        // long sheet scrolls, while the other sheets in this file do not.
        Column(modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp).navigationBarsPadding()) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                // Closes the sheet first and then opens settings through the caller's callback.
                IconButton(onClick = {
                    vm.openAdBlockSheet(false)
                    onSettings()
                }) { M3Icon(Icons.Default.Settings, contentDescription = "Settings") }
            }
            // Shield.activeStats is collected as state, so each new value recomposes the three
            // counters.
            val stats by Shield.activeStats.collectAsState()
            Text("NorleTia Shield", fontSize = 20.sp, fontWeight = FontWeight.Bold, color = Frost.popInk)
            if (host.isNotBlank()) Text(host, fontSize = 12.sp, color = Frost.popInk)
            Spacer(modifier = Modifier.height(8.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Three label/count pairs, each in a weight-1 column, so they split the row width
                // equally.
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
                // The master switch passes its new value straight to setAdBlock. The two scope
                // rows below read adBlock to decide both their display and whether they are
                // enabled.
                Switch(checked = state.adBlock, onCheckedChange = { vm.setAdBlock(it) }, colors = SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = Color(0xFFB39DDB)))
            }
            HorizontalDivider(modifier = Modifier.padding(vertical = 12.dp), color = Color(0xFFE0E0E0))
            // The site row shows blocked only when the master switch is on and the site is not
            // allowed. It is enabled only when the master switch is on and a host was parsed, so
            // with blocking off it shows Allowed and cannot be toggled.
            AdScopeRow("Ads on this site", state.adBlock && !siteAllowed, state.adBlock && host.isNotBlank(), { vm.toggleAdsOnSite() })
            // The page row shows blocked only when the master switch is on and neither the site
            // nor the page is allowed. With adBlock on, the site not allowed and the page allowed,
            // the site row reads Blocked and the page row Allowed.
            val whole = state.adBlock && !siteAllowed && !pageAllowed
            // Disabled while the site is allowed, because the site permission already covers the
            // page, as the note below says. Also disabled when there is no page key.
            AdScopeRow("Ads on this page", whole, state.adBlock && !siteAllowed && pageKey.isNotBlank(), { vm.toggleAdsOnPage() })
            if (state.adBlock && siteAllowed) Text("Ads are allowed on the whole site, so this page is allowed too.", fontSize = 11.sp, color = Frost.popInk)
            // Sends the active tab id and the two allow flags as they were computed in this
            // composition.
            Button(onClick = { vm.applyAdScope(state.activeTabId, siteAllowed, pageAllowed) }, modifier = Modifier.fillMaxWidth().padding(top = 8.dp), colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1E88E5), contentColor = Color.White), shape = RoundedCornerShape(12.dp)) { Text("Apply") }
            HorizontalDivider(modifier = Modifier.padding(vertical = 12.dp), color = Color(0xFFE0E0E0))
            // Opens AdWhitelistDialog through openAdWhitelist; the button below clears the list
            // with clearAdWhitelist.
            Text("Ad whitelist", fontSize = 15.sp, modifier = Modifier.fillMaxWidth().clickable(onClick = { vm.openAdWhitelist() }).padding(vertical = 14.dp), color = Color.Unspecified)
            TextButton(onClick = { vm.clearAdWhitelist() }, modifier = Modifier.fillMaxWidth()) { Text("Clear whitelist") }
            HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp), color = Color(0xFFE0E0E0))
            val context = LocalContext.current
            // Seeded from Shield.listsInfo once per opening of the sheet. After that, the shown
            // text is replaced only by the string an update returns.
            var lists by remember { mutableStateOf(Shield.listsInfo) }
            var updating by remember { mutableStateOf(false) }
            val scope = rememberCoroutineScope()
            Text("Filter lists", fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = Color.Unspecified)
            Text(lists, fontSize = 12.sp, color = Frost.popInk)
            Text("Updated automatically about once a week on Wi-Fi.", fontSize = 11.sp, color = Frost.popInk)
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // updating is set before the launch, so the button disables and relabels at once.
                // The coroutine runs in this composition's scope, stores the returned list text
                // and then re-enables the button.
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

@Composable
fun AdWhitelistDialog(state: BrowserUiState, vm: BrowserViewModel) {
    // Hidden unless showAdWhitelist is true. Done and dismiss both call openAdWhitelist(false).
    if (!state.showAdWhitelist) return
    AlertDialog(
        onDismissRequest = { vm.openAdWhitelist(false) },
        confirmButton = { TextButton({ vm.openAdWhitelist(false) }) { Text("Done") } },
        title = { Text("Always-allowed sites") },
        text = {
            if (state.adAllowHosts.isEmpty()) Text("No sites allowed. Switch “Ads on this site” to Allowed to add one.")
            else Column {
                // One row per allowed host. Remove calls setHostAdPolicy with "default" for that
                // host instead of removing it from the list directly.
                state.adAllowHosts.forEach { h ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(h, modifier = Modifier.weight(1f))
                        TextButton({ vm.setHostAdPolicy(h, "default") }) { Text("Remove") }
                    }
                }
            }
        },
        containerColor = Glass.container,
    )
}
