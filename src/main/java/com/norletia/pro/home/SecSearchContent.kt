/*
 * Draws the home screen's search row: a glass-styled omnibox pill with a language chip, engine
 * icon, address field and mic button, followed by a Go button. The class is built from the current
 * BrowserUiState, the view model, the engine, an optional speech engine, the mic permission
 * launcher and a shared listening flag, and its ColumnScope.invoke composable renders from them.
 * The field's text comes from s.addressText, while edits, focus changes, IME actions and clicks go
 * to small handler objects built with vm. All remembered field state is scoped to s.omniboxRev and
 * starts over when that value changes.
 */
package com.norletia.pro.home

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.data.model.SearchEngine
import com.norletia.pro.smart.SmartHabits
import com.norletia.pro.ui.components.EngineIcon
import com.norletia.pro.ui.components.InlineAutocomplete
import com.norletia.pro.ui.components.InlineLanguageChip
import com.norletia.pro.ui.components.doubleTapClear
import com.norletia.pro.ui.theme.GlossTone
import com.norletia.pro.ui.theme.glossPill
import com.norletia.pro.ui.theme.glossSurface
import com.norletia.pro.voice.SpeechToText

/**
 * Holds no state of its own beyond the constructor values; listening is shared with the mic
 * button's click handler and its icon.
 */
internal class SecSearchContent(
    private val s: BrowserUiState,
    private val vm: BrowserViewModel,
    private val engine: SearchEngine,
    private val speech: SpeechToText?,
    private val micPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val listening: MutableState<Boolean>
) {
    @Composable
    fun ColumnScope.invoke() {
        val c = LocalContext.current
        val profLang = s.languageCode
        val safe = s.safeMode
        val hints = remember(profLang, safe) {
            val eng = SmartHabits.recent(c, "tor")
            val lang = SmartHabits.recent(c, "lang").filterNot { s.languageCode == it }
            SmartHabits.homeHints(eng, lang, s.safeMode).take(3)
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // As the only weighted child of the outer Row, weight(0.82f) gives this pill all width
            // left after the 8dp Spacer and the Go button, so 0.82 only matters against other
            // weighted siblings; the transparent background and white border sit on top of the
            // glass surface.
            Row(
                modifier = Modifier.weight(0.82f).glossSurface(RoundedCornerShape(28.dp), GlossTone.Glass, 10.dp, null).background(Color.Transparent).border(1.2.dp, Color.White.copy(alpha = 0.85f), RoundedCornerShape(28.dp)).padding(horizontal = 4.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                InlineLanguageChip(s.languageCode, ToggleLanguagePicker(vm), Modifier.padding(start = 4.dp, end = 2.dp))
                // RoundedCornerShape(50) is a 50 percent radius, so the 36dp tap target is a
                // circle; tapping it toggles the engine picker through vm.
                Box(
                    modifier = Modifier.size(36.dp).clip(RoundedCornerShape(50)).clickable(onClick = ToggleEnginePicker(vm)),
                    contentAlignment = Alignment.Center
                ) { EngineIcon(engine, 22.dp, 6.dp) }
                // weight(1f) lets the address field take the width left between the engine icon
                // and the mic button.
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    // Changing s.omniboxRev discards every remember inside this block, so the
                    // field value, measured size and focus flag all start fresh.
                    key(s.omniboxRev) {
                        val addressText = s.addressText
                        // Internal blank and inline HTML pages show an empty address field
                        val baseAddr = if (addressText.equals("about:blank", ignoreCase = true) || addressText.startsWith("data:text/html", ignoreCase = true)) "" else addressText

                        // Starts with the caret collapsed at the end of the text, for example at
                        // offset 11 for "example.com".
                        val addrFV = remember { mutableStateOf(TextFieldValue(baseAddr, TextRange(baseAddr.length))) }
                        // Any text that differs from baseAddr on recomposition is replaced, and
                        // the caret goes back to the end, so an edit that has not reached
                        // s.addressText is overwritten; once the texts match the write is skipped,
                        // so it does not repeat.
                        if (addrFV.value.text != baseAddr) { addrFV.value = TextFieldValue(baseAddr, TextRange(baseAddr.length)) }

                        // widthPx and heightPx are written by FieldSizeListener through
                        // onSizeChanged, and wasFocused by OmniboxFocusChange.
                        val widthPx = remember { mutableStateOf(0) }
                        val heightPx = remember { mutableStateOf(0) }
                        val wasFocused = remember { mutableStateOf(false) }

                        // Inline completion only while focused with the caret at the end of the text
                        val visualTransformation = if (wasFocused.value && addrFV.value.selection.collapsed && addrFV.value.selection.end == addrFV.value.text.length && s.inlineSuffix.isNotEmpty()) {
                            InlineAutocomplete(s.inlineSuffix)
                        } else VisualTransformation.None

                        // Remembered so the same handler instances are reused on each
                        // recomposition until the omniboxRev key changes.
                        val doubleTapHandler = remember { OmniboxHasText(wasFocused, addrFV) }
                        val sizeHandler = remember { FieldSizeListener(widthPx, heightPx) }
                        // The gesture handler gets the remembered double-tap check plus a
                        // ClearOmnibox built on vm and addrFV; the field's global position goes to
                        // SuggestAnchorBounds.
                        val setModifier = Modifier.doubleTapClear(doubleTapHandler, ClearOmnibox(vm, addrFV)).fillMaxWidth().onSizeChanged(sizeHandler).onFocusChanged(OmniboxFocusChange(vm, wasFocused)).onGloballyPositioned(SuggestAnchorBounds)

                        // Transparent container and indicator colours let the glass pill show
                        // through with no underline; singleLine with a URI keyboard and the Go IME
                        // action sends any keyboard action to SubmitOnAction(vm).
                        TextField(
                            value = addrFV.value,
                            onValueChange = OmniboxValueChange(s, baseAddr, vm, wasFocused, addrFV),
                            modifier = setModifier,
                            textStyle = TextStyle(color = Color(0xFF0A1F3D), fontSize = 14.sp),
                            placeholder = { SearchPlaceholder(false, engine)() },
                            visualTransformation = visualTransformation,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri, imeAction = ImeAction.Go),
                            keyboardActions = KeyboardActions(onAny = SubmitOnAction(vm)),
                            singleLine = true,
                            colors = TextFieldDefaults.colors(
                                focusedTextColor = Color(0xFF0A1F3D), unfocusedTextColor = Color(0xFF0A1F3D),
                                disabledTextColor = Color(0xFF0A1F3D),
                                focusedContainerColor = Color.Transparent, unfocusedContainerColor = Color.Transparent,
                                disabledContainerColor = Color.Transparent,
                                cursorColor = Color(0xFF00897B),
                                focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent,
                                focusedPlaceholderColor = Color(0xFF6B7C90),
                                unfocusedPlaceholderColor = Color(0xFF6B7C90)
                            )
                        )
                    }
                }
                // The icon reads the same listening state that the click handler receives together
                // with the speech engine and permission launcher.
                IconButton(onClick = VoiceSearchClick(speech, s, micPermission, listening, vm), modifier = Modifier.size(40.dp), content = { VoiceSearchIcon(false, listening) })
            }
            Spacer(Modifier.width(8.dp))
            // Unweighted, so its width comes from the 16dp side padding and the "Go" text; a tap
            // sends SubmitSearch(vm).
            Box(modifier = Modifier.glossPill(RoundedCornerShape(16.dp), 6.dp).clickable(onClick = SubmitSearch(vm)).padding(horizontal = 16.dp, vertical = 14.dp), contentAlignment = Alignment.Center) { Text("Go", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold) }
        }
    }
}
