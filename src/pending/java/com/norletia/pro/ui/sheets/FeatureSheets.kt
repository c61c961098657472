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

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TranslateActionSheet(state: BrowserUiState, vm: BrowserViewModel, onOpenTranslator: () -> Unit = {}) {
    // Returning before the remember calls drops the switch state whenever the sheet is hidden, so
    // both switches start off again each time it reopens.
    if (!state.showTranslateSheet) return
    // With skipPartiallyExpanded the sheet opens straight to full height instead of stopping
    // halfway.
    val sheetState: SheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Both switches start unchecked and are never read from state, so they show only what was
    // toggled since this opening.
    var blockSite by remember { mutableStateOf(false) }
    var blockPage by remember { mutableStateOf(false) }

    val lang = WorldLanguages.byCode(state.translateLangCode)
    ModalBottomSheet(
        onDismissRequest = { vm.openTranslateSheet(false) },
        sheetState = sheetState,
        containerColor = Glass.container,
        contentColor = Glass.ink,
    ) {
        Column(Modifier.fillMaxWidth().padding(20.dp).navigationBarsPadding()) {
            //Header
            Text("Translate page", color = Frost.PopInk, fontSize = 18.sp, fontWeight = FontWeight.Bold)

            //Language selectors
            Spacer(Modifier.height(12.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                // clickable comes before padding, so the 8dp padding is part of the tap area.
                Column(Modifier.weight(1f).clickable { vm.openSourceLanguagePicker() }.padding(8.dp), horizontalAlignment = Alignment.Start) {
                    Text("From", color = Frost.PopInk, fontSize = 12.sp)
                    Text(if (state.translateDetect) "Detect language" else "Auto", color = Frost.PopInk, fontWeight = FontWeight.SemiBold)
                }
                Icon(Icons.Default.SwapHoriz, null, tint = Frost.PopInk)
                Column(Modifier.weight(1f).clickable { vm.openTargetLanguagePicker() }.padding(8.dp), horizontalAlignment = Alignment.Start) {
                    Text("To", color = Frost.PopInk, fontSize = 12.sp)
                    // The target name uses the same colour value as the Translate button, read as
                    // a packed ARGB colour.
                    Text(lang.name, color = androidx.compose.ui.graphics.Color(state.translateBtnColor), fontWeight = FontWeight.SemiBold)
                }
            }

            //Block rules
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("Block auto-translate on this site", color = Frost.PopInk, fontSize = 13.sp, modifier = Modifier.weight(1f))
                // The site switch is sent to the view model as soon as it changes.
                Switch(checked = blockSite, onCheckedChange = { blockSite = it; vm.setBlockSite(it) })
            }
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("Block auto-translate on this page", color = Frost.PopInk, fontSize = 13.sp, modifier = Modifier.weight(1f))
                // The page switch stays local; it only takes effect when passed to startTranslate.
                Switch(checked = blockPage, onCheckedChange = { blockPage = it })
            }

            // The sheet is closed first, so the translator is opened with the sheet already
            // dismissed.
            TextButton(onClick = { vm.openTranslateSheet(false); onOpenTranslator() }) {
                Text("Open translator")
            }
            Button(
                onClick = { vm.startTranslate(blockPage) },
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(state.translateBtnColor)),
            ) {
                Text("Translate")
            }
            // Only offered while the active tab is the one that was translated
            if (state.translatedTabId != null && state.translatedTabId == state.activeTabId) {
                // The null check keeps this hidden when both ids are null, which would otherwise
                // compare equal.
                OutlinedButton(onClick = { vm.showOriginal() }, modifier = Modifier.fillMaxWidth().padding(top = 6.dp)) {
                    Text("Show original")
                }
            }

            // Disabled while ocrBusy so a second tap cannot start another OCR run; the label shows
            // progress instead.
            OutlinedButton(onClick = { vm.startOcrTranslate() }, modifier = Modifier.fillMaxWidth().padding(top = 6.dp), enabled = !state.ocrBusy) {
                Text(if (state.ocrBusy) "Reading text…" else "OCR")
            }
            Row(Modifier.fillMaxWidth().padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                OutlinedButton(onClick = { vm.toggleTranslateSite() }, modifier = Modifier.weight(1f)) { Text("Site options") }
                // Unlike Site options, this also opens the translator, and leaves the sheet open.
                OutlinedButton(onClick = { vm.toggleTranslatePage(); onOpenTranslator() }, modifier = Modifier.weight(1f)) { Text("Page options") }
            }
            Row(Modifier.fillMaxWidth().padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                OutlinedButton(onClick = { vm.toggleTranslateSiteSettings() }, modifier = Modifier.weight(1f)) { Text("Site settings") }
                OutlinedButton(onClick = { vm.toggleTranslatePageSettings() }, modifier = Modifier.weight(1f)) { Text("Page settings") }
            }

            Text(
                "On-device OCR (Google ML Kit) reads Latin, Devanagari, Chinese, Japanese and Korean text. " +
                "Bengali-script text inside images is NOT supported by ML Kit, so it can't be recognised.",
                color = Frost.PopInk, fontSize = 11.sp, modifier = Modifier.padding(top = 6.dp),
            )
            Spacer(Modifier.height(16.dp))
        }
    }
}
