/*
 * Renders a full-screen translator settings page from a BrowserUiState snapshot and sends every
 * change back through BrowserViewModel, so the screen itself keeps only dialog-visibility flags.
 * Target language, button location, explanation audio and auto-translate are shown as tappable
 * rows inside white rounded cards built by SettingsCard and SettingsRow. A row either calls a
 * view-model action directly or sets a local flag that opens a picker dialog. Picking an item in a
 * dialog writes it to the view model and closes the dialog. The translate button starts
 * translation and then closes the screen through onClose.
 */
package com.norletia.pro.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.buttonLocationName
import com.norletia.pro.browser.cycleExplanationAudio
import com.norletia.pro.browser.explainOption
import com.norletia.pro.browser.setTranslateBtnLocation
import com.norletia.pro.browser.setTranslateLang
import com.norletia.pro.browser.toggleAutoTranslate
import com.norletia.pro.browser.translateCurrentPage
import com.norletia.pro.data.model.WorldLanguages
import com.norletia.pro.lang.LangCodes
import com.norletia.pro.ui.components.LangText
import com.norletia.pro.ui.overlay.AlertDialog
import com.norletia.pro.ui.theme.DarkInk

@Composable
fun TranslatorSettingsScreen(state: BrowserUiState, vm: BrowserViewModel, onClose: () -> Unit) {
    // These remembered flags survive recomposition, control only the two picker dialogs below, and
    // reset when this composable leaves composition.
    var showLang by remember { mutableStateOf(false) }
    var showLoc by remember { mutableStateOf(false) }
    var recent by remember { mutableStateOf(5) }
    // This is resolved again on every recomposition from state.translateLangCode, so the row
    // follows any change that setTranslateLang makes to the state.
    val lang = WorldLanguages.byCode(state.translateLangCode)
    val bg = Color(0xFFF5F6F8)
    val valueBlue = Color(0xFF5C6BC0)

    // DarkInk wraps only the page column, and the dialogs are emitted after it, outside that
    // wrapper.
    DarkInk {
        Column(Modifier.fillMaxSize().background(bg)) {
            // Top bar
            Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onClose) { Icon(Icons.Default.ArrowBack, contentDescription = "Back") }
                // weight(1f) gives the title the leftover width, which keeps the three icon
                // buttons at the right edge.
                Text("Translator", fontWeight = FontWeight.SemiBold, fontSize = 18.sp, modifier = Modifier.weight(1f))
                IconButton(onClick = { recent = recent + 5 }) { Icon(Icons.Default.AccessTime, contentDescription = "schedule") }
                // This asks the view model to show its native translate-language sheet instead of
                // the local showLang dialog.
                IconButton(onClick = { vm.showNativeSheet(BrowserViewModel.NativeSheet.TRANSLATE_LANG) }) { Icon(Icons.Default.PushPin, contentDescription = "pin") }
            }
            // The attribution line is built with buildAnnotatedString, giving each letter of the
            // middle word its own colour span between the plain "powered by " and " Translate"
            // text.
            Text(
                buildAnnotatedString {
                    append("powered by ")
                    withStyle(SpanStyle(color = Color(0xFF4285F4))) { append("G") }
                    withStyle(SpanStyle(color = Color(0xFFEA4335))) { append("o") }
                    withStyle(SpanStyle(color = Color(0xFFFBBC05))) { append("o") }
                    withStyle(SpanStyle(color = Color(0xFF4285F4))) { append("g") }
                    withStyle(SpanStyle(color = Color(0xFF34A853))) { append("l") }
                    withStyle(SpanStyle(color = Color(0xFFEA4335))) { append("e") }
                    append(" Translate")
                },
                modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
                color = Color.Gray,
                fontSize = 13.sp,
            )

            // Only the settings content scrolls, while the top bar and attribution stay fixed
            // above it.
            Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
                // Section 1: target language
                SettingsCard {
                    SettingsRow("Translate into", lang.nativeName, valueBlue) { showLang = true }
                }

                Spacer(Modifier.height(12.dp))

                // Section 2: button location
                SettingsCard {
                    // The displayed value comes from vm.buttonLocationName(state) and not straight
                    // from a state field.
                    SettingsRow("Button location", vm.buttonLocationName(state), valueBlue) { showLoc = true }
                }

                Spacer(Modifier.height(12.dp))

                // Section 3: audio / auto-translate toggles
                SettingsCard {
                    // Tapping opens no picker; cycleExplanationAudio moves the setting on, and the
                    // label is derived again from state.explanationAudio through explainOption.
                    SettingsRow("Explanation audio", vm.explainOption(state.explanationAudio).name, valueBlue) {
                        vm.cycleExplanationAudio()
                    }
                    Text(
                        "* Need manual consent.",
                        color = Color.Gray,
                        fontSize = 12.sp,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    )
                    HorizontalDivider(thickness = 0.5.dp, color = Color.Black.copy(alpha = 0.08f))
                    // The label shows On or Off from state.autoTranslate, so it changes only after
                    // toggleAutoTranslate updates the state.
                    SettingsRow("Automatic translation prompt", (if (state.autoTranslate) "On" else "Off"), valueBlue) {
                        vm.toggleAutoTranslate()
                    }
                }

                Spacer(Modifier.height(16.dp))
                // translateCurrentPage is called before onClose so the request is made before the screen
                // goes away. The container colour is built from the Int in
                // state.translateBtnColor.
                Button(
                    onClick = { vm.translateCurrentPage(); onClose() },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(state.translateBtnColor),
                    ),
                ) { Text("Click to translate now!") }
                Spacer(Modifier.height(24.dp))
            }
        }
    }

    // The dialogs come after the DarkInk block, so they draw over the page whenever their flags
    // are true.
    if (showLang) {
        AlertDialog(
            onDismissRequest = { showLang = false },
            confirmButton = { TextButton(onClick = { showLang = false }) { Text("Close") } },
            title = { Text("Translate into") },
            text = {
                Column(Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState())) {
                    // Only codes that LangCodes.translatable accepts are listed, sorted by name
                    // and capped at 40. With 60 translatable languages, for example, the last 20
                    // in alphabetical order never appear. The native name is shown in parentheses
                    // only when LangText.renderable accepts it, and the code is shown otherwise.
                    WorldLanguages.all
                        .filter { LangCodes.translatable(it.code) }
                        .sortedBy { it.name }
                        .take(40)
                        .forEach { l ->
                            Text(
                                "${l.name} (${if (LangText.renderable(l.nativeName)) l.nativeName else l.code})",
                                Modifier.fillMaxWidth().clickable { vm.setTranslateLang(l.code); showLang = false }.padding(10.dp),
                            )
                        }
                }
            },
        )
    }
    // This dialog has no confirm action and closes only when an option is chosen or the dialog is
    // dismissed.
    if (showLoc) {
        AlertDialog(
            onDismissRequest = { showLoc = false },
            confirmButton = {},
            title = { Text("Button location") },
            text = {
                Column {
                    // The visible label string itself is the value passed to setTranslateBtnLocation.
                    listOf("Address bar", "Floating", "Menu only").forEach { n ->
                        Text(n, Modifier.fillMaxWidth().clickable { vm.setTranslateBtnLocation(n); showLoc = false }.padding(12.dp))
                    }
                }
            },
        )
    }
}

@Composable
private fun SettingsCard(content: @Composable ColumnScope.() -> Unit) {
    // Clipping before background gives the white fill its 16 dp rounded corners, and swapping the
    // order would paint square corners.
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Color.White)) { content() }
}

@Composable
internal fun SettingsRow(title: String, value: String, valueColor: Color, onClick: () -> Unit) {
    // Because clickable comes before padding, the whole row, including its 16 dp inset, is both
    // the touch target and the ripple area.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The title takes the remaining width with weight(1f), which pushes the value text to the
        // right end.
        Text(title, Modifier.weight(1f), color = Color(0xFF111111))
        Text(value, color = valueColor, fontSize = 14.sp)
    }
}
